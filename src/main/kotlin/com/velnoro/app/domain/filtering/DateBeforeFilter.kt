package com.velnoro.app.domain.filtering

import kotlinx.datetime.LocalDate

/**
 * Filters entities where the date property is before a threshold date.
 */
data class DateBeforeFilter(
    override val propertyName: String,
    val value: LocalDate
) : Filter<LocalDate> {
    /**
     * Label reads DateBefore(...), dropping the class name's Filter suffix.
     */
    override fun toString(): String = "DateBefore(propertyName=$propertyName, value=$value)"
}

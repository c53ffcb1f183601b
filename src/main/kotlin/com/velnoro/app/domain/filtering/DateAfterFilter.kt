package com.velnoro.app.domain.filtering

import kotlinx.datetime.LocalDate

/**
 * Filters entities where the date property is after a threshold date.
 */
data class DateAfterFilter(
    override val propertyName: String,
    val value: LocalDate
) : Filter<LocalDate> {
    /**
     * Prints without the Filter suffix that the data-class default would show.
     */
    override fun toString(): String = "DateAfter(propertyName=$propertyName, value=$value)"
}

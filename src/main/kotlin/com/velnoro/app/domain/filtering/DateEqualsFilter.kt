package com.velnoro.app.domain.filtering

import kotlinx.datetime.LocalDate

/**
 * Filters entities where the date property equals the given date.
 */
data class DateEqualsFilter(
    override val propertyName: String,
    val value: LocalDate
) : Filter<LocalDate> {
    /**
     * Prints as DateEquals(...), shorter than the default data-class form.
     */
    override fun toString(): String = "DateEquals(propertyName=$propertyName, value=$value)"
}

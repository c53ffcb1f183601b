package com.velnoro.app.domain.filtering

import kotlinx.datetime.LocalDate

/**
 * Filters entities where the date property is between a start and end date.
 */
data class DateBetweenFilter(
    override val propertyName: String,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val includeStart: Boolean = true,
    val includeEnd: Boolean = true
) : Filter<LocalDate> {
    /**
     * Both bounds are inclusive by default, and startDate is never checked against endDate.
     */
    override fun toString(): String =
        "DateBetween(propertyName=$propertyName, startDate=$startDate, endDate=$endDate, " +
            "includeStart=$includeStart, includeEnd=$includeEnd)"
}

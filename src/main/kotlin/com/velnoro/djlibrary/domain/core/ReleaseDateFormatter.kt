/*
 * Turns a release date into display text, showing only the year when the date is January 1 and any
 * source marks its precision as year.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month

object ReleaseDateFormatter {
    fun yearStartLocalDate(year: Int): LocalDate = LocalDate(year, 1, 1)

    fun formatReleaseDate(releaseDate: LocalDate?, sources: List<TrackSource>): String {
        if (releaseDate == null) return ""
        val shouldShowYearOnly = releaseDate.month == Month.JANUARY &&
            releaseDate.day == 1 &&
            sources.any {
                it.getMetadataWithKey("release_date_precision") == "year"
            }
        // For example, 2020-01-01 gives "2020" in that case and "2020-01-01" otherwise.
        return if (shouldShowYearOnly) {
            releaseDate.year.toString()
        } else {
            releaseDate.toString()
        }
    }
}

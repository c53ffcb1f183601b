/*
 * Stateless parser that turns duration strings into total seconds by scanning digits and unit
 * letters.
 */
package com.velnoro.p3.platform.youtube.api

object YouTubeDurationParser {
    // Converts an ISO 8601 duration such as "PT1H2M3S" to seconds; returns null for unsupported parts.
    fun parseDuration(duration: String): Int? {
        if (!duration.startsWith("P")) {
            return null
        }
        // Dropping the T lets hours, minutes and seconds be read in one pass; a day letter such as
        // D still reaches the else branch and yields null.
        val value = duration.substring(1).replace("T", "")
        var hours = 0
        var minutes = 0
        var seconds = 0
        var number = ""
        for (ch in value) {
            when {
                ch.isDigit() -> number += ch
                ch == 'H' -> {
                    hours = number.toIntOrNull() ?: 0
                    number = ""
                }
                ch == 'M' -> {
                    minutes = number.toIntOrNull() ?: 0
                    number = ""
                }
                ch == 'S' -> {
                    seconds = number.toIntOrNull() ?: 0
                    number = ""
                }
                else -> return null
            }
        }
        // Digits left without a unit letter are discarded; for example, PT1H2M3S gives 3600 + 120
        // + 3 = 3723.
        return hours * 3600 + minutes * 60 + seconds
    }
}

/*
 * Stateless string helpers for Bandcamp artwork URLs, stripping text before a URL, and parsing
 * release dates as UTC instants.
 */
package com.velnoro.music.platform

import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Keeps the first number and swaps the size suffix, so /img/123_16.jpg becomes /img/a123_9.jpg.
 */
fun normalizeArtUrls(content: String): String {
    val regex = Regex("/img/(\\d+)_\\d+\\.jpg")
    return content.replace(regex) { matchResult ->
        val artId = matchResult.groupValues[1]
        "/img/a${artId}_9.jpg"
    }
}

/**
 * An art id of 0 gives null instead of a URL.
 */
fun artUrl(artId: Long): String? {
    if (artId == 0L) return null
    return "https://f4.bcbits.com/img/a${artId}_9.jpg"
}

private fun normalizeUrl(url: String): String {
    return stripLeadingText(url)
}

fun stripLeadingText(content: String): String {
    val keyword = "https://"
    val index = content.indexOf(keyword, 1)
    return if (index != -1) {
        content.substring(index)
    } else {
        content
    }
}

/** Parses dates like "12 Mar 2021 10:15:00" as UTC; null when the text doesn't parse. */
fun parseReleaseDate(text: String): Instant? {
    // Any bad field, such as a non-number, a time without a colon, or an impossible date, is
    // caught and returns null.
    return try {
        val parts = text.trim().split(Regex("\\s+"))
        if (parts.size < 4) return null
        val day = parts[0].toInt()
        val monthName = parts[1]
        val year = parts[2].toInt()
        val timeParts = parts[3].split(":")
        val hour = timeParts[0].toInt()
        val minute = timeParts[1].toInt()
        val second = timeParts.getOrNull(2)?.toInt() ?: 0
        // Month names are matched case-insensitively, and any unknown name maps to 1.
        val month = when (monthName.lowercase()) {
            "jan" -> 1
            "feb" -> 2
            "mar" -> 3
            "apr" -> 4
            "may" -> 5
            "jun" -> 6
            "jul" -> 7
            "aug" -> 8
            "sep" -> 9
            "oct" -> 10
            "nov" -> 11
            "dec" -> 12
            else -> 1
        }
        LocalDateTime(year, month, day, hour, minute, second).toInstant(TimeZone.UTC)
    } catch (e: Exception) {
        null
    }
}

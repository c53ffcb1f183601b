/*
 * Maps raw album type strings to display labels and type checks, with null or blank input treated
 * as "unknown".
 */
package com.velnoro.app.domain.capture

internal object CaptureTypes {
    private val KNOWN_TYPES = setOf("track", "mix", "album", "capture_collection", "unknown", "empty_slide")

    fun displayLabel(albumType: String): String = when (albumType) {
        "mix" -> "Mix"
        "album" -> "Album"
        "track" -> "Track"
        "capture_collection" -> "Collection"
        "empty_slide" -> "No track"
        else -> "Unknown"
    }

    /**
     * This only trims and keeps case, so " Track " becomes "Track" and isTrack then returns false.
     */
    fun normalizedType(rawType: String?): String = rawType?.trim()?.takeIf { it.isNotEmpty() } ?: "unknown"

    fun isTrack(rawType: String): Boolean = normalizedType(rawType) == "track"

    fun isEmptySlide(rawType: String): Boolean = normalizedType(rawType) == "empty_slide"
}

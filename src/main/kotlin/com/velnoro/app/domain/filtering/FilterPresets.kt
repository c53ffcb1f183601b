package com.velnoro.app.domain.filtering

/**
 * Preset filters, each identified by a label and backed by a tag ID.
 */
object FilterPresets {

    /** Saved filter label → tag ID */
    val LABEL_TO_TAG_ID: Map<String, String> = mapOf(
        "High energy" to "example-high-energy",
        "Works with Am" to "example-works-with-am",
        "Long & slow" to "example-long-and-slow",
        "Files not in Rekordbox" to "example-files-not-in-rekordbox",
        "Bandcamp not downloaded" to "example-bandcamp-not-downloaded",
    )

    /** Tag IDs of the "High energy", "Works with Am" and "Long & slow" presets */
    val TAG_IDS: Set<String> = setOf(
        "example-high-energy",
        "example-works-with-am",
        "example-long-and-slow",
    )

    /** Throws [NoSuchElementException] when no preset uses [tagId]. */
    fun findLabelForTagId(tagId: String): String =
        LABEL_TO_TAG_ID.entries.first { it.value == tagId }.key
}

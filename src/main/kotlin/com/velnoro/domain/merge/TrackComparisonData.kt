/*
 * Holds one track's metadata for comparison and derives title and artist keys lazily, caching each
 * on first read.
 */
package com.velnoro.domain.merge

data class TrackComparisonData(
    val trackId: Long,
    val title: String,
    val artists: List<String>,
    val durationSeconds: Int?,
    val albumNames: List<String>,
    val releaseDate: String?,
    val bpm: Float?,
    val key: String?
) {
    /**
     * PUBLICATION mode lets concurrent threads each compute these keys, but every reader then sees
     * the one value stored first.
     */
    val normalizedTitle: String by lazy(LazyThreadSafetyMode.PUBLICATION) { title.trim().lowercase() }
    val titleKey: String by lazy(LazyThreadSafetyMode.PUBLICATION) { normalizeText(title) }
    val fuzzyKey: String by lazy(LazyThreadSafetyMode.PUBLICATION) { cleanTitle(title) }
    val canonical: TrackComparisonData? by lazy(LazyThreadSafetyMode.PUBLICATION) { extractFeatured() }
    val artistTokens: Set<String> by lazy(LazyThreadSafetyMode.PUBLICATION) { tokenize(artists.joinToString(" ")) }

    /** Dash-separated title parts with their tokens; empty when the title has fewer than two parts. */
    val wordTokens: List<Pair<String, Set<String>>> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Parts left empty after trimming are dropped before counting, so separators at the ends
        // of the title add no parts.
        val parts = title.split(dashSeparator).map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size < 2) {
            emptyList()
        } else {
            parts.map { part ->
                part to tokenize(part)
            }
        }
    }
}

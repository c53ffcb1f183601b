package com.velnoro.platform.search.permalink

import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Normalized result from resolving a music store permalink to a searchable track.
 */
data class ResolvedMusicPermalink(
    val sourceType: SourceType,
    val idAtSource: String,
    val metadata: TrackMetadata,
    val sourceMatch: SearchMatch,
    val canonicalUrl: String? = null,
) {
    /** First artist and title joined with " - ", skipping blank parts. */
    fun artistAndTitle(): String {
        val artist = metadata.artists.firstOrNull().orEmpty()
        val title = metadata.title.orEmpty()
        // For example, no artists and title "Song" gives "Song", and blank artist and title give
        // "".
        return listOf(artist, title).filter { it.isNotBlank() }.joinToString(" - ")
    }
}

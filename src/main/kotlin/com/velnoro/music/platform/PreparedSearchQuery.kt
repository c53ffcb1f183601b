/*
 * Holds the artist, title and optional album and raw text for one track search, plus the library
 * track it came from when there is one, and derives copies with some fields replaced.
 */
package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.EntangledTrack

data class PreparedSearchQuery(
    val originalTrack: EntangledTrack?,
    val artist: String,
    val title: String,
    val album: String? = null,
    val rawQuery: String? = null
) {
    fun withFallbacks(
        newArtist: String?,
        newTitle: String?,
        newAlbum: String?
    ): PreparedSearchQuery {
        // Each new value is trimmed and used only if non-blank, so null or blank input keeps the
        // current field; withFallbacks("  ", "Intro", null) changes only the title.
        val cleanedArtist = newArtist?.trim()?.takeIf { it.isNotBlank() } ?: artist
        val cleanedTitle = newTitle?.trim()?.takeIf { it.isNotBlank() } ?: title
        val cleanedAlbum = newAlbum?.trim()?.takeIf { it.isNotBlank() } ?: album
        return copy(artist = cleanedArtist, title = cleanedTitle, album = cleanedAlbum)
    }
}

/** Names the search providers give the search input. */
typealias TrackSearchInput = PreparedSearchQuery
typealias SearchRequest = PreparedSearchQuery
typealias SearchKind = PreparedSearchQuery
typealias SearchQuery = PreparedSearchQuery
typealias TrackQuery = PreparedSearchQuery
typealias SearchContext = PreparedSearchQuery

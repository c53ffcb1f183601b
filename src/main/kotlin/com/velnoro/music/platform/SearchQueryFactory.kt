/*
 * Builds PreparedSearchQuery values from a library track or from matched metadata plus an optional
 * raw query string. Every text field is trimmed, and a blank album becomes null.
 */
package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.p3.platform.matchcache.TrackMetadata

internal object SearchQueryFactory {
    fun fromTrack(track: EntangledTrack): PreparedSearchQuery {
        val info = track.trackInfo
        // Artist names are joined with single spaces, so artists "A" and "B" give "A B", and no
        // artists give an empty string; only the first album is used.
        val artists = info.artists.joinToString(" ") { it.name }.trim()
        val title = info.title.trim()
        val album = track.albums.firstOrNull()?.info?.name?.trim()?.takeIf { it.isNotBlank() }
        return PreparedSearchQuery(
            originalTrack = track,
            artist = artists,
            title = title,
            album = album
        )
    }

    fun fromMetadata(
        metadata: TrackMetadata,
        rawQuery: String?
    ): PreparedSearchQuery {
        val artist = metadata.artists.joinToString(" ").trim()
        val title = metadata.title?.trim().orEmpty()
        val album = metadata.album?.trim()?.takeIf { it.isNotBlank() }
        val raw = rawQuery?.trim()?.takeIf { it.isNotBlank() }
        // A blank metadata title falls back to the trimmed raw query, or to an empty string if
        // that is also missing, so the title is never null.
        val safeTitle = if (title.isBlank()) {
            raw ?: ""
        } else {
            title
        }
        return PreparedSearchQuery(
            originalTrack = null,
            artist = artist,
            title = safeTitle,
            album = album,
            rawQuery = raw
        )
    }
}

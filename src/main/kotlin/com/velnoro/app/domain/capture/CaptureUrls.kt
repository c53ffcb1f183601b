/*
 * Derives a source key, mostly a track URL, for platform search candidates and search matches. A
 * non-blank URL that is already present is used as is. Otherwise normalizeForSource turns a
 * platform ID into a URL, and null means no key could be made.
 */
@file:JvmName("CaptureUrls")

package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.appleMusicSongUrl
import com.velnoro.djlibrary.domain.core.spotifyTrackIdFromUrl
import com.velnoro.djlibrary.domain.core.spotifyTrackUrl
import com.velnoro.djlibrary.domain.core.tidalTrackUrl
import com.velnoro.djlibrary.domain.core.youtubeWatchUrl
import com.velnoro.music.platform.SearchMatch

fun sourceKeyOf(candidate: CapturePlatformSearchCandidate): String? {
    val raw = candidate.url?.trim()
    if (!raw.isNullOrEmpty()) return raw
    val normalizedId = candidate.idAtSource.trim()
    if (normalizedId.isEmpty()) return null
    // Platform names are matched to enum names after trimming and ignoring case, so " spotify "
    // resolves to Spotify, while an unmatched name returns null.
    val type = SourceType.entries.firstOrNull {
        it.name.equals(candidate.platform.trim(), ignoreCase = true)
    } ?: return null
    return normalizeForSource(type, normalizedId)
}

fun keyOf(match: SearchMatch): String? = when (match) {
    is SearchMatch.YouTubeMatch -> match.url.trim().takeIf { it.isNotEmpty() }
    is SearchMatch.SearchMatchEntry -> match.permalinkUrl.trim().takeIf { it.isNotEmpty() }
    is SearchMatch.DiscogsMatch -> match.releaseUrl.trim().takeIf { it.isNotEmpty() }
    is SearchMatch.BandcampMatch -> match.webUrl.trim().takeIf { it.isNotEmpty() }
    is SearchMatch.AppleMusicResult -> match.match.trackViewUrl?.trim()?.takeIf { it.isNotEmpty() }
        ?: match.match.trackId?.let { normalizeForSource(SourceType.AppleMusic, it.toString()) }
    is SearchMatch.SpotifyMatch -> normalizeForSource(SourceType.Spotify, match.trackId)
    is SearchMatch.TidalMatch -> normalizeForSource(SourceType.Tidal, match.trackId)
    is SearchMatch.PlainTextMatch -> null
}

private fun normalizeForSource(type: SourceType, rawValue: String): String? {
    val value = rawValue.trim().takeIf { it.isNotEmpty() } ?: return null
    return when (type) {
        SourceType.Spotify,
        SourceType.SpotifyCsv -> (spotifyTrackIdFromUrl(value) ?: value.substringBefore('?').substringBefore('/').takeIf { it.isNotEmpty() })
            ?.let(::spotifyTrackUrl)
        SourceType.Tidal -> tidalTrackUrl(value)
        SourceType.YouTube -> youtubeWatchUrl(value)
        // Apple Music IDs must parse as a Long, so "123" yields a song URL and "abc" yields null.
        SourceType.AppleMusic -> value.takeIf { it.toLongOrNull() != null }?.let(::appleMusicSongUrl)
        else -> null
    }
}

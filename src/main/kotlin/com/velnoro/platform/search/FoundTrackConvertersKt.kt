package com.velnoro.platform.search

import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata

/** Projects the platform [SearchMatch] down to the cache-facing [FoundPlatformTrack]. */
fun SearchMatch.toFoundTrack(matchId: String): FoundPlatformTrack {

    // When matchInfo is null, title, artist, album and duration stay null, while id, cover and
    // canonical URL are still filled.
    val meta = matchInfo

    return FoundPlatformTrack(
        sourceType = sourceType,
        idAtSource = matchId,
        title = meta?.title,
        artist = meta?.artist,
        album = meta?.album,
        durationSeconds = meta?.durationSeconds,
        coverUrl = MatchFinder.getArtworkUrl(this),
        canonicalUrl = SearchResultSaver.canonicalUrl(this))
}

fun SearchMatch.toFoundTrackOrNull(): FoundPlatformTrack? {
    // A missing or blank id yields null rather than a track with an empty idAtSource.
    val matchId: String = MatchFinder.getMatchId(this)?.takeIf { it.isNotBlank() } ?: return null
    return toFoundTrack(matchId)
}

/**
 * Rebuilds a [SearchMatch] from this [FoundPlatformTrack]'s identity and display
 * metadata. Returns `null` when no match can be built for its `sourceType`.
 */
fun FoundPlatformTrack.toSearchMatch(): SearchMatch? {
    // A null artist becomes an empty artistNames list.
    return MatchFinder.findMatch( sourceType, idAtSource,
        TrackMetadata(
        title = title,
        artists = listOfNotNull(artist),
        album = album,
        albumCoverUrl = coverUrl,
        durationSeconds = durationSeconds
    ))
}

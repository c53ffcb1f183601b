/*
 * Converts a search request and a search match into TrackComparisonData so the two can be scored
 * against each other. A request with an original track takes its fields from
 * MatchFinder.toTrackMetadata; otherwise the request's own title and comma-separated artist string
 * are used. Matches split their artist string the same way and leave date, bpm and key null. Both
 * paths set trackId to 0 when no original track supplies one.
 */
package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.domain.merge.TrackComparisonData
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchRequest

fun SearchRequest.toMergeTrack(): TrackComparisonData? {
    val original = originalTrack
    if (original != null) {
        val metadata = MatchFinder.toTrackMetadata(original)
        return TrackComparisonData(
            trackId = original.trackId,
            title = metadata.title ?: "",
            artists = metadata.artists,
            durationSeconds = metadata.durationSeconds?.let {
                // The duration is only kept when the track has no sources or a source of a
                // supported type.
                it.toInt().takeIf {
                    original.isAnySourceSupported()
                }
            },
            albumNames = listOfNotNull(metadata.album),
            releaseDate = metadata.releaseDate,
            bpm = metadata.bpm,
            key = metadata.key
        )
    }
    // Without an original track, build from the request's title (or raw query) and artists.
    val title = title.ifBlank { rawQuery.orEmpty() }
    // The artist string is split on commas and blanks are dropped, so "A, , B " becomes ["A",
    // "B"].
    val artists = artist.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    // A missing title or no artists yields null, which makes MatchRanker return no ranking at all.
    return if (artists.isEmpty() || title.isBlank()) null
    else TrackComparisonData(
        trackId = 0L,
        title = title,
        artists = artists,
        durationSeconds = null,
        albumNames = listOfNotNull(album),
        releaseDate = null,
        bpm = null,
        key = null
    )
}

/**
 * A track with no sources counts as supported, so its duration is still kept.
 */
private fun EntangledTrack.isAnySourceSupported(): Boolean =
    sources.isEmpty() || sources.any { it.source.type.isPlayable() }

fun SearchMatch.toMergeTrack(): TrackComparisonData {
    val info = matchInfo
    // A null matchInfo or artist gives an empty artist list and an empty title rather than
    // failing.
    val artistList = info?.artist?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    return TrackComparisonData(
        trackId = 0L,
        title = info?.title.orEmpty(),
        artists = artistList,
        durationSeconds = info?.durationSeconds?.toInt(),
        albumNames = listOfNotNull(info?.album),
        releaseDate = null,
        bpm = null,
        key = null
    )
}

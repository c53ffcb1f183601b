/*
 * Picks a cover image URL for a merged search result and turns cached metadata into a TrackInfo. A
 * non-blank album cover from the context wins outright. Otherwise, source types are tried in
 * SearchResultSaver.supportedSourceTypes order, with resolved matches preferred over context
 * matches of the same type. Any context match with artwork is the last resort.
 */
package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata
import kotlinx.datetime.LocalDate

internal object TrackMerger {

internal fun getCoverUrl(
    context: SearchContext,
    matches: List<ResolvedMatch>
): String? = pickCoverUrl(context, matches)

internal fun toTrackInfo(
    metadata: TrackMetadata,
    title: String?
): TrackInfo = buildTrackInfo(metadata, title)

private fun pickCoverUrl(
    context: SearchContext,
    matches: List<ResolvedMatch>
): String? {
    // The blank check runs before trimming, so " x " becomes "x".
    val fromAlbum = context.metadata.albumCoverUrl?.takeIf { it.isNotBlank() }?.trim()
    if (fromAlbum != null) return fromAlbum
    // If two resolved matches share a source type, associateBy keeps the later one.
    val byType = matches.associateBy { it.sourceType }.mapValues { it.value.match }
    // Types missing from the supported list sort last via Int.MAX_VALUE; ties keep their input
    // order.
    val types = (context.matches.keys + byType.keys).distinct().sortedBy { type ->
        SearchResultSaver.supportedSourceTypes.indexOf(type).takeIf { it >= 0 } ?: Int.MAX_VALUE
    }
    for (type in types) {
        val match = findMatch(byType, context, type) ?: continue
        MatchFinder.getArtworkUrl(match)?.let { return it }
    }
    // This catches context matches that were hidden in the loop by a resolved match of the same
    // type without artwork.
    return context.matches.values.firstNotNullOfOrNull { MatchFinder.getArtworkUrl(it) }
}

private fun findMatch(
    byType: Map<SourceType, SearchMatch>,
    context: SearchContext,
    type: SourceType
): SearchMatch? = byType[type] ?: context.matches[type]

/**
 * Artists and genres are trimmed, and blank ones are dropped. A release date that LocalDate.parse
 * rejects, such as a non-ISO string, becomes null instead of throwing.
 */
private fun buildTrackInfo(
    metadata: TrackMetadata,
    title: String?
): TrackInfo = TrackInfo(
    title = title.orEmpty(),
    artists = metadata.artists.mapNotNull { raw ->
        raw.trim().takeIf { it.isNotBlank() }?.let { Artist(it) }
    },
    bpm = metadata.bpm,
    key = metadata.key,
    genres = metadata.genres.mapNotNull { raw ->
        raw.trim().takeIf { it.isNotBlank() }?.let { Genre(it) }
    },
    releaseDate = metadata.releaseDate
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
    recordLabel = metadata.recordLabel?.takeIf { it.isNotBlank() },
    duration = metadata.durationSeconds?.toInt(),
    starRating = null,
    comments = null
)
}

/*
 * Picks a cover for an entangled track through ordered fallbacks: the entry holding a requested
 * source track, the requested source's cover, the track's own cover, the primary entry's cover,
 * album covers, then each entry's cover in turn. Each step returns as soon as it finds a non-null
 * image.
 */
package com.velnoro.p3.domain.library2

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceTrack
import com.velnoro.djlibrary.domain.core.TrackInstance

object TrackCoverResolver {
    fun resolveTrackCover(
        track: EntangledTrack,
        source: Source? = null,
        idAtSource: String? = null
    ): ImageItem? {
        // Needs both a source and a non-blank idAtSource; the first entry containing that source
        // track is chosen.
        val selectedInstance = if (source != null && !idAtSource.isNullOrBlank()) {
            track.resolveEntries().firstOrNull { instance ->
                instance.allTracks.any { trackSource ->
                    trackSource.source == source && trackSource.idAtSource == idAtSource
                }
            }
        } else {
            null
        }

        if (selectedInstance != null) {
            resolveInstanceCover(track, selectedInstance)?.let { return it }
        }

        if (source != null) {
            track.getCoverForSource(source)?.let { return it }
        }

        // The primary-entry lookup runs only if track.trackCover is null, and albums only if that
        // fails too.
        return firstAvailableCover(
            track.trackCover,
            { resolveDefaultCover(track) },
            track.albums.asSequence().map { it.info.albumCover }
        ) ?: resolveFallbackCover(track)
    }

    // Returns the first non-null cover: the given one, then the lazy fallback, then the candidates in order.
    fun firstAvailableCover(
        primary: ImageItem?,
        fallback: () -> ImageItem?,
        candidates: Sequence<ImageItem?>
    ): ImageItem? {
        return primary ?: fallback() ?: candidates.firstNotNullOfOrNull { it }
    }

    fun resolveInstanceCover(track: EntangledTrack, instance: TrackInstance): ImageItem? {
        // Covers on the instance's own source tracks come before anything from the subset.
        val matchingTracks = findMatchingTracks(track, instance)
        matchingTracks.firstNotNullOfOrNull { it.trackCover }?.let { return it }

        val subset = buildSubset(track, instance)
        // Per source track, its exact cover is tried before its source's cover, in allTracks
        // order.
        instance.allTracks.forEach { trackSource ->
            subset.getCoverForTrackSource(trackSource)?.let { return it }
            subset.getCoverForSource(trackSource.source)?.let { return it }
        }
        subset.getCover()?.let { return it }

        // The track's own cover counts only when the track has at most one entry.
        if (track.resolveEntries().size <= 1) {
            track.trackCover?.let { return it }
        }

        return null
    }

    private fun resolveFallbackCover(track: EntangledTrack): ImageItem? {
        val entries = track.resolveEntries()
        // Tracks with at most one entry get no further scan.
        if (entries.size <= 1) return null

        entries.forEach { instance ->
            resolveInstanceCover(track, instance)?.let { return it }
        }

        return null
    }

    private fun findMatchingTracks(
        track: EntangledTrack,
        instance: TrackInstance
    ): List<SourceTrack> {
        // Source tracks absent from track.instances are skipped.
        return instance.allTracks.mapNotNull { trackSource ->
            track.instances.firstOrNull { instanceTrack ->
                instanceTrack.source == trackSource.source && instanceTrack.idAtSource == trackSource.idAtSource
            }
        }
    }

    private fun findPrimaryInstance(track: EntangledTrack): TrackInstance? {
        val entries = track.resolveEntries()
        if (entries.size <= 1) return null

        // Primary means any source track has metadata merge_primary equal to true in any case,
        // such as TRUE; else the first entry.
        return entries.firstOrNull { instance ->
            instance.allTracks.any { trackSource ->
                trackSource.metadata.any { metadata ->
                    metadata.key == "merge_primary" && metadata.value.equals("true", ignoreCase = true)
                }
            }
        } ?: entries.firstOrNull()
    }

    private fun resolveDefaultCover(track: EntangledTrack): ImageItem? {
        // Null for tracks with at most one entry.
        val primaryInstance = findPrimaryInstance(track) ?: return null
        return resolveInstanceCover(track, primaryInstance)
    }
}

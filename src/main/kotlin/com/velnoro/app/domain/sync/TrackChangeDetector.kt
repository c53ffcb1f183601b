package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackSource

/**
 * Detects changes in track metadata, album data and covers between source tracks and their persisted versions.
 */
object TrackChangeDetector {

    /**
     * Scans persisted tracks for a source and returns updates for any that have changed.
     * The returned tracks have their playlist positions cleared.
     */
    suspend fun findChangedTracks(
        source: Source,
        tracks: Map<String, SourcedTrack>,
        trackRepository: TrackRepository
    ): List<PlaylistItemChange.Update> {
        val changedItems = arrayListOf<PlaylistItemChange.Update>()
        // Source ids with no persisted track have no entry here, so new tracks never produce an
        // update.
        val trackIds = trackRepository.findTrackIdsBySource(source, tracks.keys)
        val tracksList = trackRepository.getTracksByIds(trackIds.values)

        // Only values the source supplies count: blank, null or zero source fields never flag a
        // change. Artists and genres compare as name sets, so [A, B] equals [B, A, A].
        tracks.forEach { (sourceId, sourcedTrack) ->
            val trackId = trackIds[sourceId] ?: return@forEach
            // An id can map to a track that is not returned; such entries are skipped.
            val entangledTrack = tracksList[trackId] ?: return@forEach

            // Compare the source track's metadata and album data with the persisted track
            if (hasMetadataChanged(sourcedTrack.trackInfo, entangledTrack.trackInfo) ||
                hasAlbumChanged(sourcedTrack, entangledTrack)
            ) {
                // Copy of the source track with its playlist positions cleared
                val trackCopy = sourcedTrack.copy(
                    playlistPositions = emptyList()
                )

                // Keyed by the source id, not the persisted track id.
                changedItems.add(PlaylistItemChange.Update(sourceId, trackCopy))
            }
        }

        return changedItems
    }

    /**
     * Compares track metadata fields to detect changes.
     */
    private fun hasMetadataChanged(source: TrackInfo, persisted: TrackInfo): Boolean =
        (source.title.isNotBlank() && source.title != persisted.title) ||
                (source.bpm != null && source.bpm != persisted.bpm) ||
                (source.key?.isNotBlank() == true && source.key != persisted.key) ||
                (source.starRating != null && source.starRating != persisted.starRating) ||
                (source.comments?.isNotBlank() == true && source.comments != persisted.comments) ||
                (source.recordLabel?.isNotBlank() == true && source.recordLabel != persisted.recordLabel) ||
                (source.duration != null && source.duration != 0 && source.duration != persisted.duration) ||
                (source.artists.map { it.name }.toSet()
                    .let { it.isNotEmpty() && it != persisted.artists.map { it.name }.toSet() }) ||
                (source.genres.map { it.name }.toSet()
                    .let { it.isNotEmpty() && it != persisted.genres.map { it.name }.toSet() })

    /**
     * Detects changes in album association and cover images between a track and its persisted version.
     */
    private fun hasAlbumChanged(source: SourcedTrack, persisted: EntangledTrack): Boolean {
        val sourceTrackAlbum = source.albumSource
        // Only album ids recorded under this track's own source count; null ids are dropped.
        val persistedAlbumIds = persisted.sources.filter { it.source == source.rootSource.source }
            .mapNotNull { it.albumIdAtSource }

        // An album change needs a non-blank source album id that appears in none of the persisted
        // ids. A cover change needs a non-null source cover that differs from the persisted one.
        return (sourceTrackAlbum != null &&
                sourceTrackAlbum.idAtSource.isNotBlank() &&
                !persistedAlbumIds.filter { it.isNotBlank() }.toSet()
                    .contains(sourceTrackAlbum.idAtSource)) ||
                (source.trackCover != null && source.trackCover != findCoverFor(
                    source.rootSource,
                    persisted
                )) ||
                (source.albumInfo?.albumCover != null && source.albumInfo?.albumCover != findCoverBySource(
                    source.rootSource,
                    persisted
                ))
    }

    /**
     * Finds the cover image for a specific source within an entangled track,
     * falling back to the track's own cover when no instance matches.
     */
    private fun findCoverFor(source: TrackSource, track: EntangledTrack): ImageItem? {
        // Needs both the source and its id to match.
        val instance = track.instances.find { instance ->
            instance.source == source.source && instance.idAtSource == source.idAtSource
        }

        return if (instance == null) track.trackCover else instance.trackCover
    }

    private fun findCoverBySource(source: TrackSource, entangledTrack: EntangledTrack) =
        entangledTrack.getCoverForTrackSource(source)
}

package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.daos.MergeSuggestionDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.domain.merge.AlbumMerger
import com.velnoro.domain.merge.normalizeText
import java.util.concurrent.CancellationException
import kotlin.time.Clock

class TrackMergeOperations(
    private val trackDao: TrackDao,
    private val trackDeletionOps: TrackDeletionOperations,
    private val mergeSuggestionDao: MergeSuggestionDao,
    private val sourceTrackDao: SourceTrackDao,
) {

    /** Merges the given tracks into the primary track without any playlist cleanup. */
    private suspend fun mergeTracksCoreWithoutPlaylistCleanup(
        trackIds: List<Long>,
        primaryTrackId: Long,
    ): Either<Marker, EntangledTrack> {
        return try {
            // A merge needs at least two ids, one of them the primary.
            if (trackIds.size < 2 || !trackIds.contains(primaryTrackId)) return Either.Left(Marker.FAILED)

            val tracks = trackIds.mapNotNull { getTrackById(it) }
            // Any id without a track fails the merge before anything is written.
            if (tracks.size != trackIds.size) return Either.Left(Marker.FAILED)

            val mergedInfo = AlbumMerger.mergeTrackInfo(tracks, primaryTrackId)
            val primaryEntity = trackDao.getTrackById(primaryTrackId)
                ?: return Either.Left(Marker.FAILED)

            val updatedEntity =
                primaryEntity.copy(
                    title = mergedInfo.title,
                    bpm = mergedInfo.bpm,
                    musicKey = mergedInfo.key,
                    releaseDate = mergedInfo.releaseDate,
                    recordLabel = mergedInfo.recordLabel,
                    duration = mergedInfo.duration,
                    starRating = mergedInfo.starRating,
                    comments = mergedInfo.comments,
                    titleNormalized = normalizeText(mergedInfo.title),
                )
            trackDao.updateTrack(updatedEntity)

            persistMergedArtists(primaryTrackId, mergedInfo.artists)
            persistMergedGenres(primaryTrackId, mergedInfo.genres)

            val mergedAlbums = AlbumMerger.mergeAlbums(tracks, primaryTrackId)
            persistMergedAlbums(trackIds, primaryTrackId, mergedAlbums)

            // Covers are handled while the secondary tracks still exist, before the deletion loop
            // removes them.
            preserveInstanceCoversBeforeMerge(tracks)
            persistMergedTrackCover(primaryTrackId, tracks, primaryTrackId)

            val now = Clock.System.now().toEpochMilliseconds()
            mergeSuggestionDao.markPendingSuggestionsMergedForTracks(trackIds, now)

            // Move the source tracks of every secondary track to the primary one, then delete it.
            trackIds.filter { it != primaryTrackId }.forEach { trackId ->
                sourceTrackDao.reparent(trackId, primaryTrackId)
                // Source tracks are reparented first, so they point at the primary before the
                // secondary row is deleted.
                trackDeletionOps.deleteTrackById(trackId)
            }
            // Runs after the loop so the primary's BPM and key are derived from every source track
            // it now holds.
            recomputeDerivedBpmKey(trackDao, sourceTrackDao, primaryTrackId)
            mergeSuggestionDao.deleteStaleSuggestions()

            // Re-read so the caller gets the persisted result.
            getTrackById(primaryTrackId)?.let { Either.Right(it) } ?: Either.Left(Marker.FAILED)
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as a failed merge.
            if (e is CancellationException) throw e
            logger.e("TrackMergeOperations", e) { "Failed to merge tracks: ${e.message}" }
            Either.Left(Marker.FAILED)
        }
    }
}

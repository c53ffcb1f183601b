/*
 * Merges a set of albums into one chosen primary album and returns the primary's id, or a Marker
 * on invalid input. mergeAlbums checks its input, then runs its steps in a fixed order. First,
 * repointAlbum moves each subordinate's source tracks, track cross-refs and album sources onto the
 * primary. Next, the primary may take a cover image from a subordinate. After that, the
 * subordinates and their rows are deleted, and the primary's pending merge suggestions are marked
 * MERGED. Each step reads subordinate rows that a later step deletes, so the steps must not be
 * reordered.
 */
package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumMergeSuggestionDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.p3.logging.Logger2
import kotlin.time.Clock

class AlbumMergeOperations(
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val albumMergeSuggestionDao: AlbumMergeSuggestionDao,
) {

    companion object {
        private const val TAG = "AlbumMergeOperations"
        /**
         * This is a getter, so Logger2.instance() is called again on every log call instead of
         * being cached.
         */
        private val logger: Logger2 get() = Logger2.instance()
    }

    /**
     * albumIds holds the primary as well as the albums folded into it, so at least two ids are
     * needed.
     */
    suspend fun mergeAlbums(albumIds: List<Long>, primaryAlbumId: Long): Either<Marker, Long> {
        if (albumIds.size < 2) {
            logger.warn(TAG) { "mergeAlbums called with fewer than 2 albumIds" }
            return Either.Left(Marker.instance)
        }
        if (primaryAlbumId !in albumIds) {
            logger.warn(TAG) { "primaryAlbumId=$primaryAlbumId not in albumIds=$albumIds" }
            return Either.Left(Marker.instance)
        }
        val primaryAlbum = albumDao.getAlbumById(primaryAlbumId)
        if (primaryAlbum == null) {
            logger.warn(TAG) { "primaryAlbumId=$primaryAlbumId does not exist" }
            return Either.Left(Marker.instance)
        }

        // For example, albumIds [5, 7, 9] with primary 7 gives subordinates [5, 9].
        val subordinateIds = albumIds.filter { it != primaryAlbumId }

        // Step 1: Re-point tracks, cross-refs, and album sources from subordinates to primary
        for (subordinateId in subordinateIds) {
            repointAlbum(subordinateId, primaryAlbumId)
        }

        // Step 2: Promote cover art if primary lacks one
        if (primaryAlbum.albumCoverImageId == null) {
            for (subordinateId in subordinateIds) {
                val subordinate = albumDao.getAlbumById(subordinateId)
                val coverId = subordinate?.albumCoverImageId
                if (coverId != null) {
                    // This writes a copy of the earlier snapshot of the primary, with only the
                    // cover id changed.
                    albumDao.updateAlbum(primaryAlbum.copy(albumCoverImageId = coverId))
                    break
                }
            }
        }

        // Step 3: Delete subordinate albums together with their sources and merge suggestions
        for (subordinateId in subordinateIds) {
            // The subordinate's sources can be deleted here only because repointAlbum already
            // copied them to the primary.
            albumSourceDao.deleteForAlbum(subordinateId)
            albumMergeSuggestionDao.deleteForAlbum(subordinateId)
            albumDao.deleteAlbumById(subordinateId)
        }

        // Step 4: Mark pending suggestions involving the primary as MERGED
        val pendingForPrimary = albumMergeSuggestionDao.getPendingForAlbum(primaryAlbumId)
        // One timestamp, in epoch milliseconds, is shared by every suggestion updated in this
        // merge.
        val now = Clock.System.now().toEpochMilliseconds()
        for (suggestion in pendingForPrimary) {
            albumMergeSuggestionDao.updateStatus(suggestion.id, MergeSuggestionStatus.MERGED, now)
        }

        logger.info(TAG) {
            "Merged ${subordinateIds.size} album(s) into primaryAlbumId=$primaryAlbumId (name='${primaryAlbum.name}')"
        }
        return Either.Right(primaryAlbumId)
    }

    private suspend fun repointAlbum(fromAlbumId: Long, toAlbumId: Long) {
        // Re-point source tracks
        sourceTrackDao.reassignAlbumId(fromAlbumId, toAlbumId)

        // Re-point album↔track cross-refs
        val trackIds = trackAlbumDao.getTrackIdsForAlbum(fromAlbumId)
        // The track ids are read before deleteForAlbum, so the new primary cross-refs are built
        // from the subordinate's list before it is cleared.
        if (trackIds.isNotEmpty()) {
            trackAlbumDao.insertTrackAlbumCrossRefs(
                trackIds.map { trackId -> TrackAlbumEntity(trackId, toAlbumId) }
            )
        }
        trackAlbumDao.deleteForAlbum(fromAlbumId)

        // Re-point album sources
        val sources = albumSourceDao.getSourcesForAlbum(fromAlbumId)
        for (source in sources) {
            // Each source is copied field by field onto the primary, keeping its external
            // identifiers. The originals are removed later by deleteForAlbum in mergeAlbums.
            albumSourceDao.insert(
                AlbumSourceEntity(
                    albumId = toAlbumId,
                    albumSource = source.albumSource,
                    albumIdAtSource = source.albumIdAtSource,
                    sourceId = source.sourceId,
                )
            )
        }
    }
}

package com.velnoro.p3.data.room.operations

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import java.util.concurrent.CancellationException

class PlaylistEntryOperations(
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackTagDao: SourceTrackTagDao
) {
    /**
     * Removes (physically deletes) or marks for removal the SourceTrackTag row for a source track
     * in a tag.
     *
     * - Non-Tangle tags: a row whose addition is still pending is deleted, a row already pending
     *   removal is left alone, and any other row is marked as pending removal.
     * - Tangle tags: always hard-delete.
     */
    private suspend fun removeOrMarkTagRow(sourceTrackId: Long, key: TagDbKey) {
        val allTags = sourceTrackTagDao.getBySourceTrackId(sourceTrackId)
        // A row matches only when tagSource, sourceId and tagIdAtSource all equal the key's.
        val existingRow = allTags.find {
            it.tagSource == key.tagSource
                && it.sourceId == key.sourceId
                && it.tagIdAtSource == key.tagIdAtSource
        }

        // Tangle tags have no pending sync state, so their rows are always deleted outright.
        if (key.tagSource != SourceTypeEntity.Tangle) {
            // A missing row gives a null status, which falls through to the else branch and is
            // marked for removal.
            when (existingRow?.status) {
                CrossRefStatus.PENDING_ADDITION -> {
                    // The addition was never synced; just remove the local row.
                    sourceTrackTagDao.delete(
                        sourceTrackId = sourceTrackId,
                        tagSource = key.tagSource,
                        sourceId = key.sourceId,
                        tagIdAtSource = key.tagIdAtSource
                    )
                }

                CrossRefStatus.PENDING_REMOVAL -> {
                    // Already queued for removal; nothing to do.
                    return
                }

                else -> {
                    // Any other status or no row: mark for removal.
                    sourceTrackTagDao.markAsPendingRemoval(
                        sourceTrackId = sourceTrackId,
                        tagSource = key.tagSource,
                        sourceId = key.sourceId,
                        tagIdAtSource = key.tagIdAtSource
                    )
                }
            }
        } else {
            // Tangle tags: hard-delete.
            sourceTrackTagDao.delete(
                sourceTrackId = sourceTrackId,
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource
            )
        }
    }

    /**
     * Permanently deletes a playlist entry from a tag.
     *
     * Removes the SourceTrackPlaylistPosition for the given track and, if no positions remain in
     * the playlist for that track, removes the SourceTrackTag row.
     *
     * @param tag The tag.
     * @param trackId The local track ID.
     * @param trackIdAtSource The provider-native track identifier.
     * @return Either a Marker on failure or Unit on success.
     */
    suspend fun deletePlaylistEntryPermanently(
        tag: Tag,
        trackId: Long,
        trackIdAtSource: String
    ): Either<Marker, Unit> = try {
        val key = tag.toDbKey()
        // Resolve the source track; without one there is nothing to delete.
        val sourceTrackId =
            resolveSourceTrackId(
                trackId,
                trackIdAtSource,
                key
            )
                ?: return Unit.right()

        sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
            sourceTrackId = sourceTrackId,
            tagSource = key.tagSource,
            sourceId = key.sourceId,
            tagIdAtSource = key.tagIdAtSource
        )

        // Every position in the playlist is loaded and then filtered in memory for this track.
        val remainingPositions =
            sourceTrackPlaylistPositionDao.getByPlaylist(
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource
            )
        // Only this source track's remaining positions count. Positions of other tracks in the
        // same playlist never keep this track's tag row alive.
        val hasEntryForThisTrack = remainingPositions.any { it.sourceTrackId == sourceTrackId }
        if (!hasEntryForThisTrack) {
            // This is an unconditional hard delete, whatever the row's status, unlike the
            // pending-status handling in removeOrMarkTagRow.
            sourceTrackTagDao.delete(
                sourceTrackId = sourceTrackId,
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource
            )
        }

        Unit.right()
    } catch (e: Exception) {
        // Coroutine cancellation is rethrown so it keeps propagating; turning it into a Marker
        // would make a cancelled call look like an ordinary failure.
        if (e is CancellationException) throw e
        logger.error("PlaylistEntryOperations", e) { "Failed to delete playlist entry permanently: ${e.message}" }
        Marker.instance.left()
    }

    /**
     * Cleans up PENDING_REMOVAL positions for a parent track in a specific tag.
     *
     * @param tag The tag.
     * @param trackId The parent track ID.
     */
    suspend fun cleanupPendingRemovalPositions(tag: Tag, trackId: Long) {
        val key = tag.toDbKey()
        sourceTrackPlaylistPositionDao.deletePendingRemovalForParentTrack(
            parentTrackId = trackId,
            tagSource = key.tagSource,
            sourceId = key.sourceId,
            tagIdAtSource = key.tagIdAtSource
        )
    }

    /**
     * Batch cleanup of PENDING_REMOVAL positions for multiple parent tracks in a tag.
     *
     * Processes the distinct [trackIds] in chunks of 500.
     */
    suspend fun cleanupPendingRemovalPositions(tag: Tag, trackIds: Collection<Long>) {
        val key = tag.toDbKey()
        // Duplicate ids are dropped first, so no id is sent twice. Chunks of 500 keep each call's
        // id list bounded. For example, 1,200 ids give calls of 500, 500 and 200, and an empty
        // collection makes no call.
        trackIds.distinct().chunked(500).forEach { chunk ->
            sourceTrackPlaylistPositionDao.deletePendingRemovalForParentTracks(
                parentTrackIds = chunk,
                tagSource = key.tagSource,
                sourceId = key.sourceId,
                tagIdAtSource = key.tagIdAtSource
            )
        }
    }
}

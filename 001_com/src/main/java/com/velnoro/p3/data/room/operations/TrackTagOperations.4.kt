package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException

private const val TAG = "TrackTagOperations"

class TrackTagOperations(
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
) {
    /**
     * Removes a list/tag from the source tracks resolved for the given track.
     *
     * Cross-refs still pending addition are hard-deleted; active or synced-unavailable
     * ones are marked as pending removal.
     */
    suspend fun removeTag(
        trackId: Long,
        tag: Tag,
        trackIdAtSource: String = "",
        inboundPlatformSync: Boolean = false,
    ): Either<Marker, Unit> {
        // Inbound platform syncs skip the capability check; only locally initiated removals are
        // refused for lists that cannot remove tracks.
        if (!inboundPlatformSync && !tag.capabilities.canRemoveTracks) {
            Logger2.get().warn(TAG) { "Refusing unsupported list removal: ${tag.platformListKind}:${tag.id}" }
            return Either.Left(Marker.instance)
        }
        return try {
            val key = tag.toDbKey()

            for (sourceTrackId in resolveSourceTrackIds(trackId, tag, trackIdAtSource)) {
                // A ref matches only when tag source, source id and tag id at source all agree.
                val existingRef = sourceTrackTagDao.getBySourceTrackId(sourceTrackId).find {
                    it.tagSource == key.tagSource &&
                        it.sourceId == key.sourceId &&
                        it.tagIdAtSource == key.tagIdAtSource
                }

                // With no matching cross-ref, or any other status such as already pending removal,
                // nothing changes, so repeating a removal is harmless.
                when (existingRef?.status) {
                    // A pending addition is deleted outright, together with its playlist
                    // positions.
                    CrossRefStatus.PENDING_ADDITION -> {
                        sourceTrackTagDao.delete(sourceTrackId, key.tagSource, key.sourceId, key.tagIdAtSource)
                        sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
                            sourceTrackId,
                            key.tagSource,
                            key.sourceId,
                            key.tagIdAtSource,
                        )
                    }
                    // Active and synced-unavailable refs are kept but flagged, with their
                    // positions flagged too.
                    CrossRefStatus.ACTIVE, CrossRefStatus.SYNCED_UNAVAILABLE -> {
                        sourceTrackTagDao.markAsPendingRemoval(
                            sourceTrackId,
                            key.tagSource,
                            key.sourceId,
                            key.tagIdAtSource,
                        )
                        sourceTrackPlaylistPositionDao.markAllAsPendingRemoval(
                            sourceTrackId,
                            key.tagSource,
                            key.sourceId,
                            key.tagIdAtSource,
                        )
                    }
                    else -> Unit
                }
            }
            // This runs once after every resolved source track, even if none changed.
            notifyListChanged(tag)
            Either.Right(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown rather than turned into a Left, so a cancelled
            // caller stops instead of seeing an ordinary failure.
            if (e is CancellationException) throw e
            Logger2.get().errorWithThrowable(TAG, e) { "Failed to remove tag: ${e.message}" }
            Either.Left(Marker.instance)
        }
    }
}

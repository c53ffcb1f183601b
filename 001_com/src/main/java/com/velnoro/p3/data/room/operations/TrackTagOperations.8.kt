package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException

/** Operations on the tag cross-references of tracks. */
class TrackTagOperations(
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceTrackDao: SourceTrackDao,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
) {
    /**
     * Remove a tag from multiple tracks in a single batch operation, cascades the removal to
     * linked siblings and notifies that the list changed.
     *
     * Sync status of each source track's cross-reference:
     * - ACTIVE/SYNCED_UNAVAILABLE → marked as PENDING_REMOVAL
     * - PENDING_ADDITION → deleted immediately
     * - PENDING_REMOVAL or no cross-reference → left as is
     *
     * @param trackIds Parent track IDs whose source tracks are looked up via parentTrackId
     * @param tag The source tag or list to remove from
     * @return Right(Unit) on success, Left(Marker.instance) on failure or when the tag does not
     *   support removing tracks
     */
    suspend fun removeTagFromTracks(
        trackIds: List<Long>,
        tag: Tag,
    ): Either<Marker, Unit> {
        // Check resource capability before bulk deletion
        if (!tag.capabilities.canRemoveTracks) {
            Logger2.get().warn("TrackTagOperations") {
                "Refusing unsupported bulk list removal: ${tag.platformListKind}:${tag.id}"
            }
            return Either.Left(Marker.instance)
        }
        try {
            // The capability check runs first, so an unsupported tag fails even with no tracks. An
            // empty list returns before the cascade and notification.
            if (trackIds.isEmpty()) return Either.Right(Unit)

            val tagKey = tag.toDbKey()

            for (trackId in trackIds) {
                val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
                for (sourceTrack in sourceTracks) {
                    val entityId = sourceTrack.id
                    // Only a cross-reference matching all three key parts counts. The same source
                    // track may hold cross-references to other tags.
                    val xref =
                        sourceTrackTagDao.getBySourceTrackId(entityId).find { x ->
                            x.tagSource == tagKey.tagSource &&
                                x.sourceId == tagKey.sourceId &&
                                x.tagIdAtSource == tagKey.tagIdAtSource
                        }
                    // A null status means this source track has no cross-reference to the tag. The
                    // exhaustive when turns any new status into a compile error here.
                    when (xref?.status) {
                        // An addition still pending is dropped outright, together with its
                        // playlist positions, rather than being marked for removal.
                        CrossRefStatus.PENDING_ADDITION -> {
                            sourceTrackTagDao.delete(
                                entityId,
                                tagKey.tagSource,
                                tagKey.sourceId,
                                tagKey.tagIdAtSource,
                            )
                            sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
                                entityId,
                                tagKey.tagSource,
                                tagKey.sourceId,
                                tagKey.tagIdAtSource,
                            )
                        }
                        // Existing links are kept and only flagged, along with all their playlist
                        // positions, so the removal stays recorded on the row.
                        CrossRefStatus.ACTIVE,
                        CrossRefStatus.SYNCED_UNAVAILABLE,
                        -> {
                            sourceTrackTagDao.markAsPendingRemoval(
                                entityId,
                                tagKey.tagSource,
                                tagKey.sourceId,
                                tagKey.tagIdAtSource,
                            )
                            sourceTrackPlaylistPositionDao.markAllAsPendingRemoval(
                                entityId,
                                tagKey.tagSource,
                                tagKey.sourceId,
                                tagKey.tagIdAtSource,
                            )
                        }
                        CrossRefStatus.PENDING_REMOVAL,
                        null,
                        -> {}
                    }
                }
            }

            // Cascade removal to linked siblings
            if (tag.linkGroupId != null) {
                // The cascade runs only after every local row is updated, once per parent track
                // ID.
                for (trackId in trackIds) {
                    crossSourceAdditionOps.cascadeRemovalToSiblings(trackId, tag)
                }
            }

            // Notification is sent once per batch and is skipped when any step throws.
            notifyListChanged(tag)

            return Either.Right(Unit)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of the cancel being reported
            // as an ordinary failure Left.
            if (e is CancellationException) throw e
            Logger2.get().errorWithThrowable("TrackTagOperations", e) {
                "Failed to remove tag from tracks: ${e.message}"
            }
            return Either.Left(Marker.instance)
        }
    }
}

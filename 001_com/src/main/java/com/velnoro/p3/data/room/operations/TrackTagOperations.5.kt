package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException

class TrackTagOperations(
  private val sourceTrackTagDao: SourceTrackTagDao,
  private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
  private val sourceTrackDao: SourceTrackDao,
  private val crossSourceAdditionOps: CrossSourceAdditionOperations,
) {

  /**
   * Acts on every source track under the parent track. Returns Left when the tag does not allow
   * removal or when any step throws.
   */
  suspend fun removeAllInstancesOfTag(trackId: Long, tag: Tag): Either<Marker, Unit> {
    return if (!tag.capabilities.canRemoveTracks) {
      Logger2.shared().warn("TrackTagOperations") { "Refusing unsupported all-instance list removal: ${tag.platformListKind}:${tag.id}" }
      Either.Left(Marker)
    } else try {
      val trackTagRef = tag.toDbKey()
      val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)

      for (sourceTrack in sourceTracks) {
        val tagRef = sourceTrackTagDao.getBySourceTrackId(sourceTrack.id)
          .firstOrNull {
            // A source track can have several tags, so the row must match all three key fields.
            it.tagSource == trackTagRef.tagSource &&
              it.sourceId == trackTagRef.sourceId &&
              it.tagIdAtSource == trackTagRef.tagIdAtSource
          }

        // Pending additions are deleted outright; existing links are marked for removal.
        when (tagRef?.status) {
          CrossRefStatus.PENDING_ADDITION -> {
            sourceTrackTagDao.delete(
              sourceTrack.id,
              trackTagRef.tagSource,
              trackTagRef.sourceId,
              trackTagRef.tagIdAtSource,
            )
            sourceTrackPlaylistPositionDao.deleteBySourceTrackAndPlaylist(
              sourceTrack.id,
              trackTagRef.tagSource,
              trackTagRef.sourceId,
              trackTagRef.tagIdAtSource,
            )
          }
          CrossRefStatus.ACTIVE, CrossRefStatus.SYNCED_UNAVAILABLE -> {
            sourceTrackTagDao.markAsPendingRemoval(
              sourceTrack.id,
              trackTagRef.tagSource,
              trackTagRef.sourceId,
              trackTagRef.tagIdAtSource,
            )
            sourceTrackPlaylistPositionDao.markAllAsPendingRemoval(
              sourceTrack.id,
              trackTagRef.tagSource,
              trackTagRef.sourceId,
              trackTagRef.tagIdAtSource,
            )
          }
          // Nothing changes when the link is already pending removal or this source track has no
          // link to the tag, so repeated calls are harmless.
          CrossRefStatus.PENDING_REMOVAL, null -> Unit
        }
      }
      // Lists in the same link group also lose the track. Unlinked tags skip this step.
      if (tag.linkGroupId != null) {
        crossSourceAdditionOps.cascadeRemovalToSiblings(trackId, tag)
      }
      notifyListChanged(tag)
      Either.Right(Unit)
    } catch (e: Exception) {
      // Cancellation is rethrown so it is not logged and reported as a failed removal.
      if (e is CancellationException) throw e
      Logger2.shared().errorWithThrowable("TrackTagOperations", e) { "Failed to remove all instances of tag: ${e.message}" }
      Either.Left(Marker)
    }
  }

}

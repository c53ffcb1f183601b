package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import kotlinx.coroutines.flow.Flow
import javax.inject.Inject

class TangleRepositoryFacade @Inject constructor(
  private val sourceTrackDao: SourceTrackDao,
  private val sourceTrackTagDao: SourceTrackTagDao,
  internal val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
  private val collectionMutationRecorder: CollectionMutationRecorder,
  ) : TrackRepository, DuplicateMerger {

  /**
   * Counts all of the tag's tracks, whether available or not.
   */
  fun observeTagTrackCount(tag: Tag): Flow<Int> =

    tag.toDbKey().let { key ->
      sourceTrackTagDao.observeTrackCount(key.tagSource, key.sourceId, key.tagIdAtSource)
    }

  /**
   * Observes how many of the tag's tracks are available. [observeTagTrackCount] gives the
   * tag's full track count.
   */
  override fun observeTagAvailableCount(tag: Tag): Flow<Int> =

    tag.toDbKey().let { key ->
      sourceTrackTagDao.observeAvailableTrackCount(key.tagSource, key.sourceId, key.tagIdAtSource)
    }

  /**
   * Observes the union track count across a tag-link group.
   */
  override fun observeLinkedTagUnionCount(linkGroupId: Long): Flow<Int> =

    sourceTrackTagDao.observeLinkedUnionTrackCount(linkGroupId)




  /**
   * Runs [block], a tag-membership removal. When [CollectionMutationRecorder.shouldCapture]
   * is true, the tag's membership rows for [trackIds] are snapshotted before [block] runs and
   * recorded as removals afterwards.
   *
   * Does NOT capture the change when the inner operation returns Left — callers
   * shouldn't record a change for a no-op removal.
   */
  private suspend fun withTagMembershipRemovalCapture(
    trackIds: List<Long>,
    tag: Tag,
    block: suspend () -> Either<Marker, Unit>,
  ): Either<Marker, Unit> {
    // Read once, so the snapshot and the recording follow the same decision even if the recorder's
    // state changes while block runs.
    val shouldCapture = collectionMutationRecorder.shouldCapture()
    val (pendingTagRows, pendingPositionRows) =
      if (!shouldCapture) {
        // No DAO reads happen when capture is off.
        emptyList<SourceTrackTagEntity>() to emptyList<SourceTrackPlaylistPositionEntity>()
      } else {
        // Taken before block runs, because the removal deletes these rows and there would be
        // nothing left to read afterwards.
        snapshotTagMemberships(trackIds, tag)
      }
    val result = block()
    // A Left result records nothing, so the snapshot taken for a failed or no-op removal is
    // discarded.
    if (shouldCapture && result is Either.Right) {
      val captureOps: CollectionSyncCaptureOperations = getCollectionSyncCaptureOps()
      captureOps.recordTagMembershipChangesAfterRemoval(pendingTagRows, pendingPositionRows)
    }
    return result
  }

  /** Snapshot of the tag's tag rows and playlist-position rows for every source track of [trackIds]. */
  private suspend fun snapshotTagMemberships(
    trackIds: List<Long>,
    tag: Tag,
  ): Pair<List<SourceTrackTagEntity>, List<SourceTrackPlaylistPositionEntity>> {
    val dbKey = tag.toDbKey()
    val tagRows = mutableListOf<SourceTrackTagEntity>()
    val positionRows = mutableListOf<SourceTrackPlaylistPositionEntity>()
    for (trackId in trackIds) {
      // Each id is a parent track that may have several source tracks, and every one is scanned.
      // Empty trackIds yields two empty lists.
      val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
      for (sr in sourceTracks) {
        for (row in sourceTrackTagDao.getBySourceTrackId(sr.id)) {
          // All three key parts must match, so rows of other tags that share only a source or id
          // are skipped.
          if (row.tagSource == dbKey.tagSource &&
            row.sourceId == dbKey.sourceId &&
            row.tagIdAtSource == dbKey.tagIdAtSource
          ) {
            tagRows.add(row)
          }
        }
        for (row in sourceTrackPlaylistPositionDao.getBySourceTrackId(sr.id)) {
          if (row.tagSource == dbKey.tagSource &&
            row.sourceId == dbKey.sourceId &&
            row.tagIdAtSource == dbKey.tagIdAtSource
          ) {
            positionRows.add(row)
          }
        }
      }
    }
    return tagRows to positionRows
  }

  private class PlaylistMoveRolledBack : RuntimeException()

  private class DiscardPendingCreationRolledBack : RuntimeException()

}

package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.toDbKey

class TrackTagOperations(
  private val sourceTrackTagDao: SourceTrackTagDao,
  private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
  private val sourceTrackDao: SourceTrackDao,
) {

  /**
   * Tags a list of source tracks by bulk-inserting their track-tag cross references, in chunks of
   * 500 distinct ids.
   *
   * For each new source track the status is computed and inserted with it directly:
   * PENDING_ADDITION when the tag does not come from Tangle and the track belongs to another
   * source, ACTIVE otherwise. Source tracks already carrying the tag and not pending removal are
   * skipped; a reapplied PENDING_REMOVAL cross reference is flipped back to ACTIVE and, when
   * [restorePlaylistPositions] is set, the playlist positions of its parent track are restored.
   * If [recordUsage] is set, the tag's usage is then bumped once, by [sourceTrackIds].size.
   */
  private suspend fun tagSourceTracks(
    sourceTrackIds: List<Long>,
    tag: Tag,
    restorePlaylistPositions: Boolean = true,
    recordUsage: Boolean = false,
  ) {
    // Empty input touches nothing and records no usage.
    if (sourceTrackIds.isEmpty()) return
    val key = tag.toDbKey()
    // Deduplicating first means a repeated id is handled once; 1,200 ids become chunks of 500, 500
    // and 200.
    sourceTrackIds.distinct().chunked(500).forEach { ids ->
      val existing = sourceTrackTagDao.getBySourceTrackIds(ids)
          .filter {
            // The lookup returns rows for every tag; matching all three key parts keeps only this
            // tag, and associateBy keeps the last row per track.
            it.tagSource == key.tagSource && it.sourceId == key.sourceId &&
                it.tagIdAtSource == key.tagIdAtSource
          }
          .associateBy { it.sourceTrackId }
      val restoreIds = ids.filter {
        existing[it]?.status == CrossRefStatus.PENDING_REMOVAL
      }
      // Any existing row for this tag, whatever its status, keeps the id out of the insert, so
      // ACTIVE and PENDING_ADDITION rows stay untouched.
      val newIds = ids.filter { it !in existing }
      // One batch lookup of the tracks being added or restored.
      val tracks = sourceTrackDao.getByIds(newIds + restoreIds).associateBy { it.id }
      if (newIds.isNotEmpty()) {
        val rows = newIds.map { id ->
          val track = tracks[id]
          // A track missing from the lookup, or any Tangle tag, gets ACTIVE; only a found track
          // from another source or source id starts as PENDING_ADDITION.
          val status = if (
            key.tagSource != SourceType.Tangle.toEntity()
            && track != null
            && (track.sourceType != key.tagSource || track.sourceId != key.sourceId)
          ) CrossRefStatus.PENDING_ADDITION else CrossRefStatus.ACTIVE
          SourceTrackTagEntity(id, key.tagSource, key.sourceId, key.tagIdAtSource, status)
        }
        sourceTrackTagDao.insertAll(rows)
      }
      restoreIds.forEach { id ->
        sourceTrackTagDao.updateStatus(
            id, key.tagSource, key.sourceId, key.tagIdAtSource, CrossRefStatus.ACTIVE)
        val dest = tracks[id]
        // A track not found, or without a parent, is still reactivated but restores no positions.
        if (restorePlaylistPositions && dest?.parentTrackId != null) {
          sourceTrackPlaylistPositionDao.restoreAllForParentTrack(
              dest.parentTrackId, key.tagSource, key.sourceId, key.tagIdAtSource)
        }
      }
    }
    if (recordUsage) {
      recordTagUsage(key.tagSource, key.sourceId, key.tagIdAtSource, sourceTrackIds.size)
    }
  }

}

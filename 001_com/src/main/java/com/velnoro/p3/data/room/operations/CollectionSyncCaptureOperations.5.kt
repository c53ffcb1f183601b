package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.data.sync.CollectionMutationRecorder

/**
 * Captures collection-sync mutations for tracks, their source tracks, tag
 * memberships and playlist positions.
 */
class CollectionSyncCaptureOperations(
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val recorder: CollectionMutationRecorder,
) {
    /**
     * Records the track graph of every track in [trackIdsAfter], then records a
     * deletion for each key in [keysBefore] that is no longer part of the
     * instance graph of [trackIdsAfter].
     */
    suspend fun recordTrackGraphRewrite(
        keysBefore: Set<CollectionEntityKey>,
        trackIdsAfter: Collection<Long>,
    ) {
        capturing {
            // Read once so every track graph in this rewrite is recorded with the same time.
            val at = nowMs()
            // Duplicate ids are dropped so each track graph is recorded only once.
            for (id in trackIdsAfter.distinct()) {
                recordTrackGraph(id, at = at)
                val sourceTrackIds = sourceTrackDao.getByParentTrackId(id)
                for (source in sourceTrackIds) {
                    val tags = sourceTrackTagDao.getBySourceTrackId(source.id)
                    for (tag in tags) {
                        // Memberships and positions are recorded as live here; removals come only
                        // from the dropped keys below.
                        recordMembership(tag, deleted = false)
                    }
                    val positions = sourceTrackPlaylistPositionDao.getAnyStatusBySourceTrackId(source.id)
                    for (position in positions) {
                        recordPlaylistPosition(position, deleted = false)
                    }
                }
            }

            val keysAfter = instanceGraphKeys(trackIdsAfter)
            // Set difference keeps only keys present before and absent after, so keys new to the
            // graph are never deleted. For example, before {A, B, C} and after {B, C, D} gives
            // {A}.
            val droppedKeys = keysBefore - keysAfter
            for (key in droppedKeys) {
                // Keys dropped from the graph are recorded as deletions.
                recorder.recordMutation(key.entityType, key.entityKey, { key }, true)
            }
        }
    }
}

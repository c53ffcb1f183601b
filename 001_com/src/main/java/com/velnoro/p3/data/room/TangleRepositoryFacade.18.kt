package com.velnoro.p3.data.room

import androidx.room.withTransaction
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger

class TangleRepositoryFacade(
    private val db: TangleDatabase,
    private val trackDao: TrackDao,
) : TrackRepository, DuplicateMerger {
    // Bulk-merge duplicates: apply many (absorbedIds, survivorId) specs in one batch.
    override suspend fun mergeTracksBatch(
        specs: List<Pair<List<Long>, Long>>,
        onProgress: ((done: Int, total: Int) -> Unit)?
    ): Int = withMergeAliases(specs) {
        val trackIds = specs.flatMap { (absorbed, _) -> absorbed }
        withTrackGraphRewriteCapture(trackIds, { it > 0 }) { rewriteMergedTracks(specs, onProgress) }
    }

    private suspend fun rewriteMergedTracks(
        specs: List<Pair<List<Long>, Long>>,
        onProgress: ((done: Int, total: Int) -> Unit)?
    ): Int = db.withTransaction {
        var merged = 0
        specs.forEachIndexed { index, (absorbed, survivor) ->
            onProgress?.invoke(index + 1, specs.size)
            val absorbedSet = absorbed.toSet()
            // Source durations are read before the absorbed rows are removed from playlists.
            db.remapChildRows(absorbed, survivor)
            val sourceDurations = trackDao.getDurationsByIds(absorbed)
            deletePlaylistRowsForTracks(absorbed, survivor)
            db.rewritePlaylistTrackMembership(absorbedSet, survivor) { old, new ->
                sourceDurations[old] ?: sourceDurations[new] ?: 0L
            }
            // A spec with no absorbed ids deletes nothing and is not counted; the result counts
            // specs, not tracks.
            if (absorbed.isNotEmpty()) {
                trackDao.deleteTracksByIds(absorbed)
                merged++
            }
        }
        merged
    }

    // Captures the sync ids of all involved tracks before running the merge, then records an
    // alias from each absorbed track that no longer exists to its survivor's sync id.
    private suspend fun <T> withMergeAliases(
        specs: List<Pair<List<Long>, Long>>,
        block: suspend () -> T
    ): T {
        val involvedIds = specs.flatMap { (absorbed, survivor) -> absorbed + survivor }.distinct()
        // Sync ids must be read before the block runs, because absorbed rows are deleted and would
        // then look up as null.
        val syncIdById = involvedIds.associateWith { trackDao.getTrackById(it)?.syncId }
        val result = block()
        for ((absorbed, survivor) in specs) {
            // If the survivor is gone after the merge, that spec records no aliases.
            val survivorSyncId = trackDao.getTrackById(survivor)?.syncId ?: continue
            // Only absorbed rows that are gone after the merge count as removed; the survivor
            // itself is skipped.
            val removedIds = absorbed.filter { it != survivor && trackDao.getTrackById(it) == null }
            removedIds.mapNotNull { syncIdById[it] }
                .forEach { recordMergeAlias(it, survivorSyncId) }
        }
        return result
    }

}

package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.data.sync.SyncPayloadEncoder

class CollectionSyncer(
    private val captureOperations: CollectionSyncCaptureOperations,
    private val sourceInstanceDao: SourceInstanceDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val albumSourceDao: AlbumSourceDao,
    private val syncMetaDao: SyncMetaDao,
) {
    private companion object {
        fun getDefault(): CollectionBatchHandler = NoOpStep

        private const val RECONCILE_PAGE_SIZE = 500

        private val NoOpStep: CollectionBatchHandler = CollectionBatchHandler { }
    }

    /**
     * Resolve the instance [id] to its sync key and reconcile.
     * A missing instance, or one with a blank key, is skipped.
     */
    suspend fun syncInstanceById(id: Long) {
        val syncKey = sourceInstanceDao.getById(id)?.syncKey ?: return
        if (syncKey.isBlank()) return
        syncInstanceKey(syncKey)
    }

    /**
     * Targeted per-instance collection sync: reconciles live rows
     * against [syncKey] inside a reprojection.
     */
    suspend fun syncInstanceKey(syncKey: String) {
        captureOperations.asReprojection {
            reconcileLiveTracks(syncKey)
        }
    }

    // Keys missing from the collection are re-checked with a fresh cache before being tombstoned.
    private suspend fun reconcileLiveTracks(syncKey: String) {
        // Checked again because syncInstanceKey can be called directly, bypassing the check in
        // syncInstanceById.
        if (syncKey.isBlank()) return
        val cache = EntityCache()
        for (type in SyncPayloadEncoder.getSupportedTypes()) {
            val candidates = collectLiveKeys(type)
                .filter { SyncPayloadEncoder.matches(type, it, syncKey) }
            val missing = candidates.filter { !cache.isInCollection(type, it) }
            if (missing.isEmpty()) continue
            // A second, separate cache must also report the key absent before it is tombstoned. A
            // key found by either cache is kept.
            val fresh = EntityCache()
            val resurfaced = missing.filter { !fresh.isInCollection(type, it) }
            for (key in resurfaced) {
                captureOperations.recordKeyDiffTombstone(type, key, syncKey)
            }
        }
        // This pass is not limited to syncKey. Every live track key without a row goes to the
        // orphan check, after all per-type tombstones.
        val orphans = syncMetaDao.liveTrackKeysWithoutRow()
        for (key in orphans) {
            captureOperations.tombstoneTrackIfOrphaned(key)
        }
    }

    /**
     * Every live key for [type], paged by key cursor.
     */
    private suspend fun collectLiveKeys(type: String): List<String> {
        val out = mutableListOf<String>()
        var cursor = ""
        while (true) {
            val page = syncMetaDao.liveKeysPage(type, cursor, RECONCILE_PAGE_SIZE)
            if (page.isEmpty()) break
            out.addAll(page)
            // The next page starts after the last key returned, so no key is read twice.
            cursor = page.last()
            // A short page means the end. For example, 1200 keys take pages of 500, 500 and 200,
            // and the loop stops after three queries. With exactly 1000 keys, a fourth query
            // returns nothing.
            if (page.size < RECONCILE_PAGE_SIZE) break
        }
        return out
    }

}

package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.operations.CollectionSyncCaptureOperations
import com.velnoro.data.sync.SourceIdRanker

// Syncs pending source instances by type, captures single instances by id, and tombstones
// removed instances.
class CollectionSyncer(
    private val captureOperations: CollectionSyncCaptureOperations,
    private val sourceInstanceDao: SourceInstanceDao,
    private val tagDao: TagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val albumSourceDao: AlbumSourceDao,
    private val syncMetaDao: SyncMetaDao,
) {
    suspend fun syncPendingInstances() {
        SourceTypeEntity.entries.filter { SourceIdRanker.isSupportedEntity(it) }.forEach { type ->
            val prefix = SyncKeys.instance.buildSourceInstanceKey(type.name, "pending")
            val pending = syncMetaDao.countForEntityTypeWithKeyPrefix("source_instance", prefix)
            // Types with no pending key are skipped without loading their instances.
            if (pending <= 0L) return@forEach
            val instances = sourceInstanceDao.getByType(type)
            // Syncing runs only when at least one instance of the type ranks above zero.
            if (instances.any { SourceIdRanker.rankId(it.syncKey) > 0 }) {
                syncInstanceKey(prefix)
            }
        }
    }

    suspend fun resolveTombstonedTracks() {
        captureOperations.resolveTombstonedTracks()
    }

    suspend fun captureInstanceById(instanceId: Long) {
        // An unknown id is a no-op.
        val instance = sourceInstanceDao.getById(instanceId) ?: return
        // Unsupported types are captured one instance at a time by key. Supported types reconcile
        // the whole type, which can tombstone other instances.
        if (!SourceIdRanker.isSupportedEntity(instance.type)) {
            val syncKey = instance.syncKey
            if (syncKey.isBlank()) return
            captureSourceInstance(syncKey)
            return
        }
        reconcileSourceType(instance.type)
    }

    /**
     * Captures every instance of the type that has a sync key, then tombstones live sync keys
     * under this type's prefix that no current instance holds.
     */
    suspend fun reconcileSourceType(type: SourceTypeEntity) {
        val instances = sourceInstanceDao.getByType(type)
        // Blank keys are dropped so they can never match a live key.
        val activeKeys = instances.mapNotNull { it.syncKey }.filter { it.isNotBlank() }.toSet()
        instances.forEach { instance ->
            val syncKey = instance.syncKey
            if (syncKey.isBlank()) return@forEach
            captureSourceInstance(syncKey)
        }

        val prefix = "${type.name}|%"
        // A live key is kept when any current instance of the type still carries it, so
        // blank-keyed instances never protect a key.
        val missingKeys = syncMetaDao.liveKeysWithPrefix("source_instance", prefix).filter { it !in activeKeys }
        missingKeys.forEach { syncKey ->
            captureOperations.recordSourceInstanceTombstoneByKey(syncKey, type)
        }
    }

}

package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.operations.SourceVisibilityWriter
import com.velnoro.domain.sync.collection.SourceInstanceNotSyncedException
import com.velnoro.domain.sync.collection.TombstonedSourceException
import kotlin.time.Instant

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val genreDao: GenreDao,
    private val syncMetaDao: SyncMetaDao,
    private val sourceVisibilityWriter: SourceVisibilityWriter,
) {
    /**
     * This resolves the key through resolveUniqueKey first. findTrackBySyncId uses the ID
     * unchanged.
     */
    private suspend fun findTrackByKey(sourceSyncId: String): TrackEntity? {
        val syncId = resolveUniqueKey(sourceSyncId)
        return trackDao.getTrackBySyncId(syncId)
    }

    private suspend fun findTrackBySyncId(syncId: String): TrackEntity? {
        return trackDao.getTrackBySyncId(syncId)
    }
    
    /**
     * Inserts or updates a source instance, only updating fields that are explicitly provided.
     *
     * When the source instance does not exist, it is created with the provided values.
     * Set createIfMissing=false to fail instead (the source instance must be synced first).
     *
     * By default, fails on tombstoned entities. Set acceptTombstones=true to allow operations
     * on tombstoned entities.
     *
     * @param sourceSyncId The sync ID of the source instance
     * @param sourceSystem The source system type
     * @param status The status (null = don't update existing, Active for a new entity)
     * @param name The name (null or blank = don't update existing)
     * @param rootUri The root URI (null or blank = don't update existing)
     * @param updatedAt The updated_at timestamp in epoch millis (null = don't update existing)
     * @param acceptTombstones If true, allows upserting tombstoned entities
     * @param createIfMissing If true, creates the entity when it doesn't exist
     * @return the existing/updated entity, a resolved one, or the newly created entity
     * @throws TombstonedSourceException if trying to upsert a tombstoned entity and acceptTombstones is false
     * @throws SourceInstanceNotSyncedException if the entity does not exist and createIfMissing is false
     */
    private suspend fun upsertSourceInstance(
        sourceSyncId: String,
        sourceSystem: SourceTypeEntity,
        status: SourceStatusEntity? = null,
        name: String? = null,
        rootUri: String? = null,
        updatedAt: Long? = null,
        acceptTombstones: Boolean = false,
        createIfMissing: Boolean = true
    ): SourceInstanceEntity {
        // The tombstone check runs only when no row exists for this sync ID. A row that still
        // exists is updated whatever its sync metadata says.
        if (!acceptTombstones) {
            val existing = findSourceInstance(sourceSyncId)
            if (existing == null) {
                val syncMeta = syncMetaDao.find("source_instance", sourceSyncId)
                if (syncMeta?.deleted == true) {
                    throw TombstonedSourceException(sourceSyncId)
                }
            }
        }

        // This is looked up again because the acceptTombstones path skips the first lookup.
        val existing = findSourceInstance(sourceSyncId)
        if (existing != null) {
            val newStatus = status ?: existing.status
            // Blank strings count as null, so "" or "  " never overwrite the stored name. Root URI
            // is handled the same way.
            val newName = name?.ifBlank { null } ?: existing.name
            val newRootUri = rootUri?.ifBlank { null } ?: existing.rootPath
            // updatedAt is in epoch millis. For example, 1500 becomes 1.5 seconds after the epoch.
            // Null keeps the stored instant.
            val newUpdatedAt = updatedAt?.let { Instant.fromEpochMilliseconds(it) } ?: existing.updatedAt
            
            // sourceSystem is always overwritten, unlike the other fields, which fall back to the
            // stored values.
            val updated = existing.copy(
                sourceSystem = sourceSystem,
                status = newStatus,
                name = newName,
                rootPath = newRootUri,
                updatedAt = newUpdatedAt
            )
            // Data class equality skips the write and the cache reset when no field changed.
            if (updated != existing) {
                resetCaches()
                sourceInstanceDao.update(updated)
            }
            return updated
        } else {
            // A resolved match is returned before createIfMissing is checked. An unknown sync ID
            // can therefore succeed even with createIfMissing=false.
            val resolved = resolveSourceInstance(
                sourceSyncId,
                sourceSystem,
                status,
                name,
                rootUri,
                updatedAt,
            )
            if (resolved != null) {
                return resolved
            }
            if (!createIfMissing) {
                throw SourceInstanceNotSyncedException(sourceSyncId)
            }

            resetCaches()
            
            // A new row defaults to Active. Name and rootUri are stored as given, including blank
            // strings, unlike on the update path. updatedAt stays null when it is not supplied.
            val newStatus = status ?: SourceStatusEntity.Active
            val newUpdatedAt = updatedAt?.let { Instant.fromEpochMilliseconds(it) }
            val entity = SourceInstanceEntity(
                // The Tangle source gets the same id as any other new row
                id = if (sourceSyncId == "Tangle" && sourceSystem == SourceTypeEntity.Tangle) 0L else 0L,
                sourceSystem = sourceSystem,
                syncId = sourceSyncId,
                status = newStatus,
                name = name,
                rootPath = rootUri,
                updatedAt = newUpdatedAt
            )
            // The row is re-read by the returned id, so the result carries the database id instead
            // of the 0L passed in.
            val insertedId = sourceInstanceDao.insert(entity)
            return sourceInstanceDao.getById(insertedId)
                ?: error("Inserted source instance $insertedId was not found")
        }
    }

    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    private companion object
}

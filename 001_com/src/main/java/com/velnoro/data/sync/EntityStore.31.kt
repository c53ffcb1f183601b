package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.EntityAliasEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import kotlin.collections.minWithOrNull
import kotlin.time.Clock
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
    private val entityAliasDao: EntityAliasDao,
    private val syncMetaDao: SyncMetaDao,
) {
    private class SyncCaches {
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val stringCache = HashMap<String, String>()
    }

    private companion object

    // Picks the stored source instance of the given type, records alias changes for its
    // sync key, and updates the stored instance when its fields differ.
    private suspend fun resolveSourceInstance(
        localId: String,
        sourceType: SourceTypeEntity,
        status: SourceStatusEntity? = null,
        name: String? = null,
        rootPath: String? = null,
        updatedAtEpochMillis: Long? = null,
    ): SourceInstanceEntity? {
        if (!EntityStorePolicies.isSyncableSourceType(sourceType)) return null
        // Non-blank sync keys sort first, then the lowest key wins, so a blank key is picked only
        // when all are blank. For example, "", "b", "a" gives "a".
        val existing = sourceInstanceDao.getByType(sourceType)
            .minWithOrNull(compareBy<SourceInstanceEntity> { it.syncKey.isBlank() }.thenBy { it.syncKey })

        if (existing == null) return null

        val baseKey = existing.syncKey.takeIf { it.isNotBlank() } ?: localId
        // Ranked types keep whichever of the stored and local ids SourceIdRanker prefers. Other
        // types keep the stored key.
        val canonical = if (SourceIdRanker.isSupportedEntity(sourceType)) {
            SourceIdRanker.preferredId(baseKey, localId)
        } else {
            val meta = syncMetaDao.find("source_instance", baseKey)
            // For unranked types, a live sync record on a stored key that differs from localId
            // means the instance stays under that key. The method returns null without writing
            // anything.
            if (meta != null && !meta.deleted && existing.syncKey.isNotBlank() && baseKey != localId) {
                return null
            }
            baseKey.ifBlank { localId }
        }

        // Both aliases share one timestamp. updatedAt changes only when the caller passes a time.
        val now = updatedAtEpochMillis ?: Clock.System.now().toEpochMilliseconds()
        // Each id that lost to canonical gets an alias to it. When all three ids match, no alias
        // is written.
        if (baseKey != canonical) {
            resetCaches()
            entityAliasDao.upsert(
                EntityAliasEntity(
                    baseKey,
                    canonical,
                    now,
                ),
            )
        }
        if (localId != canonical) {
            resetCaches()
            entityAliasDao.upsert(
                EntityAliasEntity(
                    localId,
                    canonical,
                    now,
                ),
            )
        }

        // Blank or null name and rootPath keep the stored values.
        val updated = existing.copy(
            sourceType = sourceType,
            syncKey = canonical,
            name = name?.ifBlank { null } ?: existing.name,
            rootPath = rootPath?.ifBlank { null } ?: existing.rootPath,
            status = status ?: existing.status,
            updatedAt = updatedAtEpochMillis?.let { Instant.fromEpochMilliseconds(it) } ?: existing.updatedAt,
        )
        // Data class equality skips the write and the cache reset when no field changed.
        if (updated != existing) {
            resetCaches()
            sourceInstanceDao.update(updated)
        }
        return updated
    }
}

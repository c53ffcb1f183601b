package com.velnoro.p3.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import javax.inject.Inject

class LibraryState @Inject constructor(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val metadataDao: EntityMetadataDao,
    private val filter: SavedFilterDao,
    private val visibilityOverrideDao: VisibilityOverrideDao,
) {
    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    private companion object

    private suspend fun findVisibilityOverride(syncKey: String): VisibilityOverrideEntity? {
        // Any parse failure, unknown kind, unknown source type or missing instance yields null
        // instead of throwing, so a malformed key just finds no override.
        val parsed = runCatching { SyncKeys.parseVisibilityOverrideKey(syncKey) }.getOrNull() ?: return null
        val kind = parseVisibilityKind(parsed.entityKind) ?: return null
        val sourceType = runCatching { parseSourceType(parsed.sourceType) }.getOrNull() ?: return null
        val instance = findSourceInstance(resolveUniqueKey(parsed.instanceSyncKey)) ?: return null
        return visibilityOverrideDao.getOverride(kind, sourceType, instance.id, parsed.entityIdAtSource)
    }

    // Resolves the instance key before looking up the source instance.
    private suspend fun resolveSourceTrack(syncKey: String): SourceTrackEntity? {
        // A malformed key throws from here; only a missing instance or track returns null.
        val parsed = SyncKeys.parseSourceTrackKey(syncKey)
        val instance = findSourceInstance(resolveUniqueKey(parsed.instanceSyncKey)) ?: return null
        return sourceTrackDao.getBySourceAndIdAtSource(instance.type, instance.id, parsed.idAtSource)
    }

    /**
     * Unlike resolveSourceTrack, the instance key is used as given, without resolveUniqueKey.
     */
    private suspend fun findSourceTrack(syncKey: String): SourceTrackEntity? {
        val parsed = SyncKeys.parseSourceTrackKey(syncKey)
        val instance = findSourceInstance(parsed.instanceSyncKey) ?: return null
        return sourceTrackDao.getBySourceAndIdAtSource(
            instance.type,
            instance.id,
            parsed.idAtSource,
        )
    }

    // Replaces the entity's metadata at this source; visibility keys are left untouched.
    private suspend fun replaceMetadata(
        entityType: MetadataEntityType,
        entityId: String,
        sourceType: SourceTypeEntity,
        instanceId: Long,
        metadata: List<Metadata>?,
    ) {
        // A null list means "no change": existing metadata is kept. An empty list instead clears
        // every non-visibility key for this entity at this source.
        if (metadata == null) return
        // The delete runs before the insert so that keys absent from the new list do not survive.
        // Visibility keys are excluded from it.
        metadataDao.deleteMetadataForEntityAtSourceExcept(
            entityId = entityId,
            entityType = entityType,
            source = sourceType,
            sourceId = instanceId,
            protectedKeys = TrackVisibilityRules.visibilityKeys,
        )
        // Blank and visibility keys are dropped so this path can never write a visibility key,
        // which the delete above kept. Repeated entries are inserted once.
        val entries = metadata
            .filter { it.key.isNotBlank() && it.key !in TrackVisibilityRules.visibilityKeys }
            .distinct()
            .map { meta ->
            EntityMetadata(
                entityId = entityId,
                entityType = entityType,
                source = sourceType,
                sourceId = instanceId,
                metaKey = meta.key,
                metaValue = meta.value,
            )
        }
        // Skips the insert call when nothing is left after filtering, e.g. when the list holds
        // only blank or visibility keys.
        if (entries.isNotEmpty()) {
            metadataDao.insertAll(entries)
        }
    }
}

package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import kotlinx.serialization.json.Json

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val imageDao: ImageDao,
    private val filter: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val entityAliasDao: EntityAliasDao,
    private val capturePostParseDao: CapturePostParseDao,
    private val syncMetaDao: SyncMetaDao,
    private val json: Json
) {
    private class SyncCache {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        /**
         * Tags are cached under the same source type, instance id and tag id that identify them in
         * TagDao calls.
         */
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val keyMappings = HashMap<String, String>()
    }

    // Applies one tag payload from a source, creating, updating or removing the local tag and its metadata.
    private suspend fun syncTag(resId: String, data: String, isDelete: Boolean): Boolean {
        // Malformed payload JSON throws here, before any local change is made.
        val payload = json.decodeFromString(TagSyncPayload.serializer(), data)
        val keyInfo = SyncKeys.parseTagKey(resId)
        // Each non-blank payload field overrides the value parsed from resId, so a payload with
        // blank identity fields still resolves through the key alone.
        val sourceInstanceKey = payload.sourceInstanceSyncKey.ifBlank { keyInfo.instanceSyncKey }
        val tagSource = payload.tagSource.ifBlank { keyInfo.tagSource }
        val tagSourceType = parseSourceType(tagSource)
        val tagIdAtSource = payload.tagIdAtSource.ifBlank { keyInfo.tagIdAtSource }

        if (isDelete) {
            // A delete for a source instance that cannot be found is treated as already applied.
            val instance = findSourceInstance(sourceInstanceKey) ?: return true
            // Tags matching isFileImport are never deleted; only their origin is cleared, and that
            // check runs before the source-instance tombstone check.
            if (isFileImport(tagSourceType, tagIdAtSource)) {
                clearTagOrigin(tagSourceType, instance.id, tagIdAtSource)
                return true
            }
            // Skip when the source instance itself is marked as deleted.
            val instanceMeta = syncMetaDao.find("source_instance", sourceInstanceKey)
            if (instanceMeta?.deleted == true) return true
            // Caches are reset before the delete so later lookups do not return the removed tag.
            resetCaches()
            tagDao.deleteTag(tagSourceType, instance.id, tagIdAtSource)
            notifySourceChanged(instance.id)
            return true
        }

        val ownerKey = resolveUniqueKey(sourceInstanceKey)
        val instance = loadSourceInstance(ownerKey, parseSourceType(payload.tagSource.ifBlank { keyInfo.tagSource }))
        if (isFileImport(tagSourceType, tagIdAtSource)) {
            clearTagOrigin(tagSourceType, instance.id, tagIdAtSource)
            return true
        }
        // Whether a tag already exists decides update versus insert, and that tag also feeds the
        // settings, previous name and link group used below.
        val existing = findTag(tagSourceType, instance.id, tagIdAtSource)
        val status = parseTagStatus(payload.status)
        val settings = TagSyncMapper.resolveSettings(payload, tagSourceType, tagIdAtSource, existing)
        val resolvedTag = TagSyncMapper.applySettings(
            TagEntity(
                sourceType = tagSourceType,
                sourceInstanceId = instance.id,
                tagIdAtSource = tagIdAtSource,
                name = payload.name,
                previousName = resolvePreviousName(payload, existing, status),
                type = payload.type,
                comments = payload.comments,
                status = status,
                linkageGroupId = resolveTagLinkGroupId(payload, existing),
                parentIdAtSource = payload.parentFolderIdAtSource
            ),
            settings
        )

        // Caches are reset before the write so later lookups see the new or updated tag.
        resetCaches()
        if (existing != null) tagDao.updateTag(resolvedTag) else tagDao.insertTag(resolvedTag)
        replaceMetadata(MetadataEntityType.Tag, tagIdAtSource, tagSourceType, instance.id, payload.metadata)
        notifySourceChanged(instance.id)
        // Every path that finishes returns true, including the no-op and origin-clearing paths.
        return true
    }
}

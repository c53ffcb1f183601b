package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.djlibrary.domain.core.Tag
import kotlinx.serialization.json.Json

internal class CollectionSyncCaptureOperations(
    private val accountScope: AccountScope,
    private val json: Json,
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val tagRepository: TagRepository,
    private val syncOutboxDao: SyncOutboxDao,
) {
    /**
     * The portable tag key, or null when the tag is device-local, its source instance is missing, or that
     * instance's sync key is still pending.
     */
    private suspend fun portableTagKey(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): String? {
        if (tagIsDeviceLocal(tagSource, sourceId, tagIdAtSource)) return null
        val instance = instanceById(sourceId) ?: return null
        // A pending sync key is treated like a missing instance, so no key is built from it.
        val key = syncKeyFor(instance).takeIf { !isPendingSourceInstanceKey(it) } ?: return null
        return buildTagKey(tagSource.name, key, tagIdAtSource)
    }

    /**
     * Records deletes for every source track mapped to [trackId] together with its tag and playlist links,
     * then a delete for the library track itself.
     */
    suspend fun recordTrackRemoval(trackId: Long) = capturing {
        // Each source track's links and row are tombstoned before the library-track delete is
        // recorded.
        for (sourceTrack in sourceTrackDao.getByParentTrackId(trackId)) tombstoneSourceTrackGraph(sourceTrack)
        recordTrackGraph(trackId, deleted = true)
    }

    /**
     * Records deletes for [entity]'s tag and playlist links and for the source track itself, then a library-track
     * delete when no other source track is mapped to the same parent track.
     */
    suspend fun recordSourceTrackRemoval(entity: SourceTrackEntity) = capturing {
        tombstoneSourceTrackGraph(entity)
        // The removed entity is excluded by id, so the parent still counts as orphaned if its own
        // row is still returned by this query.
        if (sourceTrackDao.getByParentTrackId(entity.parentTrackId).none { it.id != entity.id }) {
            recordTrackGraph(entity.parentTrackId, deleted = true)
        }
    }

    private suspend fun tombstoneSourceTrackGraph(sourceTrack: SourceTrackEntity) {
        sourceTrackTagDao.getBySourceTrackId(sourceTrack.id).forEach { recordMembership(it, deleted = true) }
        sourceTrackPlaylistPositionDao.getBySourceTrackId(sourceTrack.id)
            .forEach { recordPlaylistPosition(it, deleted = true) }
        recordSourceTrack(sourceTrack, deleted = true)
    }

    suspend fun recordTag(tag: Tag, deleted: Boolean = false) = capturing {
        val sourceSyncKey = when (tag.sourceType) {
            // App tags have no source segment. External tags embed their source id, so equal tag
            // ids from different sources get distinct keys. A null source id or tag id becomes
            // empty.
            TagSource.APP -> ""
            TagSource.REKORDBOX -> "mac-guid:${tag.sourceId.orEmpty()}"
            TagSource.SERATO -> "serato-guid:${tag.sourceId.orEmpty()}"
        }
        // Deletes carry an empty JSON object. Only upserts encode the tag DTO.
        recordChange(
            entityType = "tag",
            entityKey = "${tag.sourceType}:$sourceSyncKey:${tag.sourceTagId.orEmpty()}",
            operation = if (deleted) "DELETE" else "UPSERT",
            payloadJson = if (deleted) "{}" else json.encodeToString(
                SyncTagDto.serializer(),
                tag.toSyncDto(tag.sourceType, tag.sourceId, tag.sourceTagId),
            ),
        )
    }
}

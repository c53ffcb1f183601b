package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.TagSyncMapper
import com.velnoro.data.sync.TagSyncPayload
import kotlinx.serialization.json.Json

class CollectionSyncCaptureOperations(
    private val linkGroupDao: LinkGroupDao,
    private val metadataDao: EntityMetadataDao,
    private val recorder: CollectionMutationRecorder,
    private val json: Json,
) {

    private companion object

    private suspend fun recordTag(
        tagEntity: TagEntity,
        deleted: Boolean,
        // Uuid of the link group the tag has just left, if any.
        leftLinkGroupUuid: String? = null,
    ) {
        // Only updates are deduplicated per sweep; a deletion is always passed on even if the same
        // tag was already recorded in this sweep.
        if (!deleted) {
            val tearKey = tagEntity.sweepIdentity()
            if (!firstInSweep(SweepRow("tag", tearKey))) return
        }
        // This filter runs after the sweep mark, so a skipped device-local or file-import tag
        // still counts as visited for the rest of the sweep.
        if (isDeviceLocalTag(tagEntity) || isInternalFileImportTag(tagEntity.tagSource, tagEntity.tagIdAtSource)) return

        // Tags whose source does not resolve to an instance are not synced.
        val instance = instanceById(tagEntity.sourceId) ?: return

        // Instances whose sync key is still pending are not synced.
        val instanceSyncKey = syncKeyFor(instance)
        if (isPendingSourceInstanceKey(instanceSyncKey)) return

        // Updates under a tombstoned source instance are skipped; deletions are still recorded.
        if (!deleted && isSourceInstanceTombstoned(instanceSyncKey)) return

        // Metadata attached to the tag at its source.
        val localMetadata = metadataDao.getMetadataForEntityAtSource(
            MetadataEntityType.Tag,
            tagEntity.tagIdAtSource,
            tagEntity.tagSource,
            tagEntity.sourceId
        ).toDomain()

        // The parent source instance and link group are recorded before the tag.
        recordSourceInstance(instance)

        tagEntity.linkGroupId?.let {
            recordLinkGroup(it)
        }

        // If no key can be built, nothing is recorded for the tag, although its parent instance
        // and link group were already recorded above.
        val tagKey = buildTagKey(
            tagSource = tagEntity.tagSource.name,
            instanceSyncKey = instanceSyncKey,
            tagIdAtSource = tagEntity.tagIdAtSource,
        ) ?: return

        recorder.recordMutation(
            "tag",
            tagKey,
            {
                // A link group id whose row is not found yields a null uuid rather than an error.
                val linkGroupUuid = tagEntity.linkGroupId?.let { linkGroupDao.getById(it)?.uuid }
                val payload = TagSyncMapper.toSyncPayload(
                    tagEntity,
                    instanceSyncKey,
                    localMetadata,
                    linkGroupUuid,
                )
                // The left link group's uuid is only sent when the row no longer has a link group.
                val effectiveLinkGroupLeftUuid =
                    if (leftLinkGroupUuid != null && tagEntity.linkGroupId == null) leftLinkGroupUuid else null
                // Replaces any leftLinkGroupUuid the mapper produced, so it is null whenever the
                // row still has a link group.
                val finalPayload = payload.copy(
                    leftLinkGroupUuid = effectiveLinkGroupLeftUuid,
                )
                json.encodeToString(TagSyncPayload.serializer(), finalPayload)

            },
            deleted,
        )
    }

    /**
     * Records the source track unless it was already visited in the current sweep
     * or already has a live sync_meta row.
     */
    private suspend fun ensureParentSourceTrackRecorded(sourceTrack: SourceTrackEntity, sourceTrackKey: String) {
        val memo = sweepMemo()
        // With no active sweep memo, only the sync_meta check below decides.
        if (memo != null && memo.isVisited(SweepRow("source_track", sourceTrack.id))) return
        val meta = recorder.findMeta("source_track", sourceTrackKey)
        // A deleted sync_meta row does not count; the track is recorded again as live.
        if (meta != null && !meta.deleted) return
        recordSourceTrack(sourceTrack, deleted = false)
    }

}

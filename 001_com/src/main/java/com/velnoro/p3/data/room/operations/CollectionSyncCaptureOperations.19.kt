package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.TagMembershipSyncPayload
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import kotlinx.serialization.json.Json

internal class CollectionSyncCaptureOperations internal constructor(
    private val recorder: CollectionMutationRecorder,
    private val json: Json,
) {
    private companion object {
        const val ENTITY_TAG_MEMBERSHIP = "tag_membership"
    }

    // Records a tag membership change; device-local tags and pending or tombstoned instances are skipped.
    suspend fun recordMembership(entity: SourceTrackTagEntity, deleted: Boolean) {
        if (tagIsDeviceLocal(entity.tagSource, entity.sourceId, entity.tagIdAtSource)) return
        // A missing source track, track or instance row ends the call silently.
        val sourceTrack = sourceTrackById(entity.sourceTrackId) ?: return
        val track = trackById(sourceTrack.parentTrackId) ?: return
        val sourceInstanceEntity = instanceById(sourceTrack.sourceId) ?: return
        val tagInstanceEntity = instanceById(entity.sourceId) ?: return
        val sourceInstanceSyncKey = syncKeyFor(sourceInstanceEntity)
        val tagInstanceSyncKey = syncKeyFor(tagInstanceEntity)
        // Both instances are checked because the source track and the tag may come from different
        // instances.
        if (isPendingSourceInstanceKey(sourceInstanceSyncKey) ||
            isPendingSourceInstanceKey(tagInstanceSyncKey)
        ) {
            return
        }
        // Tombstone checks apply only to additions; a deletion is still recorded when either
        // instance is tombstoned.
        if (!deleted) {
            if (isSourceInstanceTombstoned(sourceInstanceSyncKey)) return
            if (isSourceInstanceTombstoned(tagInstanceSyncKey)) return
        }

        // A null key from either builder ends the call without recording anything.
        val sourceTrackKey = buildSourceTrackKey(
            sourceInstanceSyncKey,
            portableSourceTrackId(sourceTrack, track),
        ) ?: return
        val tagKey = buildTagKey(
            entity.tagSource.name,
            tagInstanceSyncKey,
            entity.tagIdAtSource,
        ) ?: return
        val syncKey = SyncKeys.buildTagMembershipKey(sourceTrackKey, tagKey)
        // Only additions record the parent source track, and it is recorded before the membership
        // mutation that references its key.
        if (!deleted) ensureParentSourceTrackRecorded(sourceTrack, sourceTrackKey)
        recorder.recordMutation(
            entityType = ENTITY_TAG_MEMBERSHIP,
            entitySyncKey = syncKey,
            payload = {
                json.encodeToString(
                    TagMembershipSyncPayload.serializer(),
                    TagMembershipSyncPayload(
                        sourceTrackSyncKey = sourceTrackKey,
                        tagSyncKey = tagKey,
                        status = entity.status.name,
                    ),
                )
            },
            deleted = deleted,
        )
    }
}

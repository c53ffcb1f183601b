package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.PlaylistPositionSyncPayload
import kotlinx.serialization.json.Json

internal class CollectionSyncCaptureOperations(
    private val recorder: CollectionMutationRecorder,
    private val json: Json,
) {
    private companion object

    // Records a playlist position: it checks the linked tag, track and instances, skips what is
    // tombstoned or still pending, then stores the position mutation with its timestamp.
    suspend fun recordPlaylistPosition(
        entity: SourceTrackPlaylistPositionEntity,
        deleted: Boolean,
    ) {
        if (tagIsDeviceLocal(entity.tagSource, entity.sourceId, entity.tagIdAtSource)) return
        val sourceTrack = sourceTrackById(entity.sourceTrackId) ?: return
        val track = trackById(sourceTrack.parentTrackId) ?: return
        val parentInstance = instanceById(sourceTrack.sourceId) ?: return
        val tag = instanceById(entity.sourceId) ?: return
        val parentInstanceKey = syncKeyFor(parentInstance)
        val tagInstanceKey = syncKeyFor(tag)
        // Unlike the tombstone check, this check also stops deletes.
        if (isPendingSourceInstanceKey(parentInstanceKey) || isPendingSourceInstanceKey(tagInstanceKey)) return
        if (!deleted) {
            // Tombstone checks apply only to upserts, so a delete is still recorded when either
            // instance is tombstoned.
            if (isSourceInstanceTombstoned(parentInstanceKey) || isSourceInstanceTombstoned(tagInstanceKey)) return
        }
        val sourceTrackKey = buildSourceTrackKey(parentInstanceKey, portableSourceTrackId(sourceTrack, track)) ?: return
        val tagKey = buildTagKey(entity.tagSource.name, tagInstanceKey, entity.tagIdAtSource) ?: return
        // The position is part of the key, so one track at two positions yields two keys.
        val positionId = SyncKeys.buildPlaylistPositionKey(sourceTrackKey, tagKey, entity.position)
        if (!deleted) {
            // The parent source track is recorded before its position, and only for upserts.
            ensureParentSourceTrackRecorded(sourceTrack, sourceTrackKey)
        }
        // Deletes, positions the recorder already marks deleted, and non-active rows take the
        // current time. Only an active, undeleted row keeps its addedAt, or now if addedAt is
        // null.
        val timestampMs = if (deleted) {
            nowMs()
        } else if (recorder.isDeleted("playlist_position", positionId)) {
            nowMs()
        } else if (entity.status != CrossRefStatus.ACTIVE) {
            nowMs()
        } else {
            entity.addedAt?.toEpochMilliseconds() ?: nowMs()
        }
        recorder.recordMutation(
            "playlist_position",
            positionId,
            {
                val payload = PlaylistPositionSyncPayload(
                    sourceTrackKey = sourceTrackKey,
                    tagKey = tagKey,
                    position = entity.position,
                    addedAt = entity.addedAt?.toEpochMilliseconds(),
                    playlistItemIdAtSource = entity.playlistItemIdAtSource,
                    status = entity.status.name,
                )
                json.encodeToString(PlaylistPositionSyncPayload.serializer(), payload)
            },
            deleted,
            timestampMs,
        )
    }
}

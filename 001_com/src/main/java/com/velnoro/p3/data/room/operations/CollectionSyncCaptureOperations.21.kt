package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.PlaylistPositionSyncPayload
import com.velnoro.data.sync.TagMembershipSyncPayload
import kotlinx.serialization.json.Json

internal class CollectionSyncCaptureOperations(
    private val sourceTrackDao: SourceTrackDao,
    private val recorder: CollectionMutationRecorder,
    private val json: Json,
) {
    /**
     * True only when the recorder already holds this exact removal payload under the same kind and
     * key. Any lookup that fails gives false.
     */
    suspend fun isSyncedPendingRemoval(entity: SourceTrackTagEntity): Boolean {
        if (entity.status != CrossRefStatus.PENDING_REMOVAL) return false
        val (sourceTrackId, tagId) = wireKeys(
            sourceTrackId = entity.sourceTrackId,
            tagSource = entity.tagSource,
            tagSourceId = entity.sourceId,
            tagIdAtSource = entity.tagIdAtSource,
        ) ?: return false
        // The status name is part of the payload, so a row recorded before it became
        // PENDING_REMOVAL does not compare as unchanged.
        val payloadJson = json.encodeToString(
            TagMembershipSyncPayload(
                sourceTrackId,
                tagId,
                entity.status.name,
            ),
        )
        return recorder.isUnchanged(
            "tag_membership",
            SyncKeys.buildTagMembershipKey(sourceTrackId, tagId),
            payloadJson,
        )
    }

    suspend fun isSyncedPendingRemoval(entity: SourceTrackPlaylistPositionEntity): Boolean {
        if (entity.status != CrossRefStatus.PENDING_REMOVAL) return false
        // Fields named tag* here identify the playlist. The pair's second half is the playlist
        // wire id.
        val (sourceTrackId, tagId) = wireKeys(
            sourceTrackId = entity.sourceTrackId,
            tagSource = entity.tagSource,
            tagSourceId = entity.sourceId,
            tagIdAtSource = entity.tagIdAtSource,
        ) ?: return false
        val payloadJson = json.encodeToString(
            PlaylistPositionSyncPayload(
                sourceTrackId,
                tagId,
                entity.position,
                entity.addedAt?.toEpochMilliseconds(),
                entity.playlistItemIdAtSource,
                entity.status.name,
            ),
        )
        return recorder.isUnchanged(
            "playlist_position",
            SyncKeys.buildPlaylistPositionKey(sourceTrackId, tagId, entity.position),
            payloadJson,
        )
    }

    /**
     * Returns (source track wire id, tag wire id), or null as soon as any row or key part cannot
     * be resolved.
     */
    private suspend fun wireKeys(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        tagSourceId: Long,
        tagIdAtSource: String,
    ): Pair<String, String>? {
        val sourceTrack = sourceTrackById(sourceTrackId) ?: return null
        val parentTrack = trackById(sourceTrack.parentTrackId) ?: return null
        val sourceTrackWireId = portableSourceTrackKey(sourceTrack, parentTrack) ?: return null
        val tagWireId = portableTagKey(
            tagSource = tagSource,
            sourceId = tagSourceId,
            tagIdAtSource = tagIdAtSource,
        ) ?: return null
        return sourceTrackWireId to tagWireId
    }

    /**
     * Tangle source tracks use the parent track's syncId, others use their own idAtSource.
     */
    private fun portableSourceTrackId(
        sourceTrack: SourceTrackEntity,
        parentTrack: TrackEntity,
    ): String =
        if (sourceTrack.sourceType == SourceTypeEntity.Tangle) parentTrack.syncId else sourceTrack.idAtSource

    private suspend fun portableVisibilityOverrideIdAtSource(
        entity: VisibilityOverrideEntity,
    ): String? {
        val entityId = captureKeyPart(entity.entityIdAtSource) ?: return null
        // Only Track entries get the "~" and Tangle handling. Other kinds return the id unchanged.
        if (entity.entityKind != VisibilityOverrideEntityKind.Track) return entityId
        // Track ids with a "~" prefix have no portable form.
        if (entityId.startsWith("~")) return null
        // Non-Tangle track ids are used as they stand, with no lookup.
        if (entity.sourceType != SourceTypeEntity.Tangle) return entityId

        val sourceTrack = sourceTrackDao.getBySourceAndIdAtSource(
            sourceType = entity.sourceType,
            sourceId = entity.sourceId,
            idAtSource = entityId,
        ) ?: return null
        val parentTrack = trackById(sourceTrack.parentTrackId) ?: return null
        return captureKeyPart(portableSourceTrackId(sourceTrack, parentTrack))
    }

    private companion object
}

package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.room.entities.SnapshotEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.data.sync.SnapshotSourceAssigner
import com.velnoro.data.sync.SnapshotSyncPayload
import com.velnoro.data.sync.TrackSyncPayload
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.app.domain.sync.TagSnapshot
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Records sync captures for tracks and snapshots: builds the sync payloads
// and hands them to the mutation recorder.
internal class CollectionSyncCaptureOperations(
    private val recorder: CollectionMutationRecorder,
    private val metaDao: EntityMetadataDao,
    private val json: Json,
) {
    private companion object

    private suspend fun recordTrack(
        entity: TrackEntity,
        deleted: Boolean,
        editedAtMs: Long? = null,
    ) {
        // Tracks with a blank syncId are never recorded.
        if (entity.syncId.isBlank()) return
        // Encoding is deferred into a suspend lambda, so the payload is built only when the
        // recorder calls it, reading the entity as it is then.
        val payload: suspend () -> String = {
            val imageKey = entity.coverImageId?.let { imageKey(it) }
            json.encodeToString(TrackSyncPayload(
                syncId = entity.syncId, title = entity.title, bpm = entity.bpm,
                keyNote = entity.keyNote, releaseDate = entity.releaseDate?.toString(),
                label = entity.label, durationSeconds = entity.durationSeconds,
                starRating = entity.starRating, comments = entity.comments,
                colorId = entity.colorId, coverImageKey = imageKey,
                lastNonTangleAddedAt = entity.lastNonTangleAddedAt,
                titleNorm = entity.titleNorm))
        }
        // Without an explicit edit time, a track the recorder already knows as deleted
        // is stamped now; otherwise its last add time is used.
        val editedAt = if (deleted) editedAtMs ?: nowMs()
            else editedAtMs
                ?: if (recorder.isDeleted("track", entity.syncId)) nowMs()
                else entity.lastNonTangleAddedAt.takeIf { it != null } ?: nowMs()
        recorder.recordMutation("track", entity.syncId, payload, deleted, editedAt)
    }

    private suspend fun recordSnapshot(entity: SnapshotEntity, deleted: Boolean) {
        // A snapshot whose source instance cannot be found is skipped.
        val sourceInstance = instanceById(entity.sourceId) ?: return
        val sourceInstanceSyncKey = syncKeyFor(sourceInstance)
        // Snapshots whose source instance key is still pending are not recorded.
        if (isPendingSourceInstanceKey(sourceInstanceSyncKey)) {
            return
        }
        // A stored payload that fails to decode drops the capture silently rather than throwing.
        val snapshot = runCatching {
            json.decodeFromString(TagSnapshot.serializer(), entity.payload)
        }
            .getOrElse {
                return
            }
        // With no tag key, nothing is recorded.
        val key = buildTagKey(sourceInstance.type.name, sourceInstanceSyncKey, entity.tagIdAtSource) ?: return
        val payload: suspend () -> String = {
            json.encodeToString(SnapshotSyncPayload(
                sourceType = sourceInstance.type.name,
                sourceInstanceKey = sourceInstanceSyncKey,
                tagIdAtSource = entity.tagIdAtSource,
                payload = json.encodeToString(
                    TagSnapshot.serializer(),
                    SnapshotSourceAssigner.attachSource(snapshot, sourceInstance.type)
                ),
                createdAt = entity.createdAt))
        }
        // Deletions are stamped with the current time; otherwise the snapshot's creation time is
        // used.
        val editedAt = if (deleted) nowMs() else entity.createdAt
        recorder.recordMutation("snapshot", key, payload, deleted, editedAt)
    }
}

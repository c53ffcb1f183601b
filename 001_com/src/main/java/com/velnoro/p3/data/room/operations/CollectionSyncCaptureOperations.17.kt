package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.SourceTrackSyncPayload
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CollectionSyncCaptureOperations(
    private val metadataDao: EntityMetadataDao,
    private val recorder: CollectionMutationRecorder,
    private val json: Json
) {
    private companion object

    // Records one source track for sync: checks the sweep, resolves the parent track,
    // its source instance and metadata, then queues the track and its album.
    private suspend fun recordSourceTrack(entity: SourceTrackEntity, deleted: Boolean) {
        // Only live records go through the sweep check, so a deletion is never skipped as a repeat
        // within the same sweep.
        if (!deleted && !firstInSweep(SweepRow("source_track", entity.id))) return
        // A missing parent track or source instance means nothing is recorded, not even the album.
        val parent = trackById(entity.parentTrackId) ?: return
        val instance = instanceById(entity.sourceId) ?: return
        val instanceSyncKey = syncKeyFor(instance)
        if (isPendingSourceInstanceKey(instanceSyncKey)) return
        // A tombstoned source instance blocks updates but not deletions, so a track's own
        // tombstone still goes out.
        if (!deleted && isSourceInstanceTombstoned(instanceSyncKey)) return
        val metadata =
            toDomain(
                metadataDao.getMetadataForEntityAtSource(
                    entityType = MetadataEntityType.Track,
                    entityId = entity.idAtSource,
                    sourceType = entity.sourceType,
                    sourceId = entity.sourceId
                )
            )
        val syncHiddenValue = metadata.firstOrNull { it.key == "sync_hidden" }?.value
        // A missing key gives null, which compares as false; "TRUE" also counts as hidden.
        val syncHidden = syncHiddenValue.equals("true", ignoreCase = true)
        val syncHiddenReason =
            metadata.firstOrNull { it.key == "sync_visibility_reason" }?.value
        // Visibility keys are dropped from the sent metadata because syncHidden and
        // syncHiddenReason carry them.
        val metadataForWire =
            metadata.filter { it.key !in TrackVisibilityRules.getVisibilityKeys() }
        // Make sure the source instance is recorded before the track.
        recordSourceInstance(instance)
        val idAtSource = portableSourceTrackId(entity, parent)
        // By this point the source instance may already be recorded even though the track is not.
        val key = buildSourceTrackKey(instanceSyncKey, idAtSource) ?: return
        // Deletions, and keys already recorded as deleted, are stamped with the current time
        // instead of updatedAt.
        val ts = if (deleted || recorder.isDeleted("source_track", key)) {
            nowMs()
        } else {
            entity.updatedAt.toEpochMilliseconds()
        }
        // If the album lookup fails, albumSyncId is null. inLibrary is true even for tombstones.
        recorder.recordMutation(
            entityType = "source_track",
            entityKey = key,
            encoder = {
                json.encodeToString(
                    SourceTrackSyncPayload(
                        parentTrackSyncId = parent.syncId,
                        sourceInstanceSyncKey = instanceSyncKey,
                        sourceType = entity.sourceType.name,
                        idAtSource = idAtSource,
                        metadata = metadataForWire,
                        albumSyncId = entity.albumId?.let { albumById(it)?.syncId },
                        title = entity.title,
                        titleNorm = parent.titleNorm,
                        artistsJson = entity.artistsJson,
                        albumName = entity.albumName,
                        durationSeconds = entity.durationSeconds,
                        bpm = entity.bpm,
                        keyNote = entity.keyNote,
                        releaseDate = entity.releaseDate?.toString(),
                        label = entity.label,
                        starRating = entity.starRating,
                        comments = entity.comments,
                        colorId = entity.colorId,
                        dateAddedEpochMs = entity.createdAt.toEpochMilliseconds(),
                        modifiedAtEpochMs = ts,
                        inLibrary = true,
                        syncHidden = syncHidden,
                        syncHiddenReason = syncHiddenReason
                    )
                )
            },
            tombstone = deleted,
            modifiedAt = ts
        )
        // The album is recorded after the track and with the same deleted flag.
        entity.albumId?.let { recordAlbum(albumId = it, deleted = deleted) }
    }
}

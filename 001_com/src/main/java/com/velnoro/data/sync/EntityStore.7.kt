package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceInstanceDefaultTagDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.domain.sync.collection.MissingReference
import com.velnoro.domain.sync.collection.TrackSyncMerger
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackDao: SourceTrackDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val metadataDao: EntityMetadataDao,
    private val imageDao: ImageDao,
    private val filter: SavedFilterDao,
    private val sourceInstanceDefaultTagDao: SourceInstanceDefaultTagDao,
    private val entityAliasDao: EntityAliasDao,
    private val capturePostDao: CapturePostDao,
    private val captureExtractionDao: CaptureExtractionDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
    private val collectionSource: TrackSyncMerger,
    private val syncMetaDao: SyncMetaDao,
    private val json: Json
) {
    private var depth: Int = 0

    // Parent tracks that lost their last source track but are not marked deleted
    private val missingParentTrackIds = mutableSetOf<Long>()

    private class SyncCaches {
        val sourceInstances: HashMap<String, SourceInstanceEntity> = hashMapOf()
        val tags: HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity> = hashMapOf()
        val stringCache: HashMap<String, String> = hashMapOf()
    }

    private companion object

    /**
     * Applies one synced source-track record: removes the row on a deletion, otherwise inserts or
     * updates it. Expected no-op cases return success so the same record can be applied again.
     */
    private suspend fun syncTrackPayload(key: String, payloadJson: String, deleted: Boolean): AuthResult {
        val payload = json.decodeFromString(SourceTrackSyncPayload.serializer(), payloadJson)
        val parsed = SyncKeys.parseSourceTrackKey(key)
        val sourceType = parseSourceType(payload.sourceType)
        // Blank payload fields fall back to the parts parsed from the key.
        val idAtSource = payload.idAtSource.ifBlank { parsed.idAtSource }
        val instanceKey = payload.sourceInstanceSyncKey.ifBlank { parsed.instanceSyncKey }
        if (deleted) {
            // An unknown instance means there is nothing local to delete.
            val existingInstance = findSourceInstance(instanceKey)
                ?: return AuthResult(success = true)
            val instanceMeta = syncMetaDao.find("source_instance", instanceKey)
            // A deleted instance is skipped, and nothing under it is removed here.
            if (instanceMeta?.deleted == true) {
                return AuthResult(success = true)
            }
            // Read before deleting, because the parent track id is needed after the row is gone.
            val existingTrack = sourceTrackDao.getBySourceAndIdAtSource(
                sourceType,
                existingInstance.id,
                idAtSource
            )
            sourceTrackDao.deleteBySourceAndIdAtSource(sourceType, existingInstance.id, idAtSource)
            metadataDao.deleteMetadataForEntityAtSource(
                entitySyncId = idAtSource,
                entityType = MetadataEntityType.Track,
                sourceType = sourceType,
                instanceId = existingInstance.id
            )
            if (existingTrack != null) {
                val siblings = sourceTrackDao.getByParentTrackId(existingTrack.parentTrackId)
                // The parent is handled only when no other source track still points at it. It is
                // deleted only if its own sync meta is marked deleted; otherwise it is kept and
                // remembered in missingParentTrackIds.
                if (siblings.isEmpty()) {
                    val parentTrack = trackDao.getTrackById(existingTrack.parentTrackId)
                    val parentSyncId = parentTrack?.syncId.orEmpty()
                    val parentMeta = syncMetaDao.find("track", parentSyncId)
                    if (parentMeta?.deleted == true) {
                        trackDao.deleteTrackById(existingTrack.parentTrackId.toInt())
                    } else {
                        missingParentTrackIds.add(existingTrack.parentTrackId)
                    }
                }
            }
            notifySourceChange(existingInstance.id)
            return AuthResult(success = true)
        }
        val resolvedInstanceKey = resolveUniqueKey(instanceKey)
        val instance = loadSourceInstance(resolvedInstanceKey, sourceType)
        val resolvedTrackKey = resolveUniqueKey(payload.parentTrackSyncId)
        var trackKey = resolvedTrackKey
        var parent = findTrackByKey(resolvedTrackKey)
        // The merger returns the sync id to use, which may differ from resolvedTrackKey, so the
        // lookup is repeated with that id.
        if (parent == null) {
            // No local track yet: let the merger provide one, then look it up again
            trackKey = collectionSource.resolveTrackSyncId(
                payload,
                instance,
                sourceType,
                idAtSource,
                resolvedTrackKey
            )
            onTrackCreated()
            depth++
            parent = findTrackByKey(trackKey)
        }
        // The error names the key that was actually tried, which may be the one the merger
        // returned.
        if (parent == null) {
            return AuthResult(
                success = false,
                errors = listOf(MissingReference("track", trackKey))
            )
        }
        val parentId = parent.trackId

        val existing = sourceTrackDao.getBySourceAndIdAtSource(sourceType, instance.id, idAtSource)
        // With no albumSyncId the album stays null. A missing album name falls back to the album
        // key.
        val albumIdResolved = payload.albumSyncId?.let { albumKey ->
            val albumName = payload.albumName ?: albumKey
            upsertAlbum(albumKey, albumName).albumId
        }
        // The payload does not carry these, so an update keeps the stored values.
        val trackCoverImageId = existing?.trackCoverImageId
        val sourceTrack = SourceTrackEntity(
            id = existing?.id ?: 0L,
            parentTrackId = parentId,
            sourceType = sourceType,
            instanceId = instance.id,
            idAtSource = idAtSource,
            localObservationSubjectId = existing?.localObservationSubjectId,
            albumId = albumIdResolved,
            trackCoverImageId = trackCoverImageId,
            title = payload.title,
            artistsJson = payload.artistsJson,
            albumName = payload.albumName,
            durationSeconds = payload.durationSeconds,
            bpm = payload.bpm,
            keyNote = payload.keyNote,
            releaseDate = payload.releaseDate?.let { LocalDate.parse(it) },
            label = payload.label,
            starRating = payload.starRating,
            comments = payload.comments,
            colorId = payload.colorId,
            createdAt = Instant.fromEpochMilliseconds(payload.createdAtMs),
            updatedAt = Instant.fromEpochMilliseconds(payload.updatedAtMs),
        )
        if (existing == null) {
            sourceTrackDao.insert(sourceTrack)
        } else {
            // The stored createdAt wins, so the payload's createdAtMs only takes effect on insert.
            sourceTrackDao.update(sourceTrack.copy(createdAt = existing.createdAt))
            // The source track moved to another parent track
            if (existing.parentTrackId != parent.trackId) {
                // Recorded before cleanUpParentTrack runs on the old parent.
                recordParentTrackChange(existing.parentTrackId, parent.syncId, sourceType)
                cleanUpParentTrack(existing.parentTrackId)
            }
        }

        // Keyed by idAtSource, the same key the deletion path uses to remove this metadata.
        replaceMetadata(
            entityType = MetadataEntityType.Track,
            entitySyncId = idAtSource,
            sourceType = sourceType,
            instanceId = instance.id,
            entries = payload.metadata
        )
        applyTrackVisibility(payload, sourceType, instance.id, idAtSource)
        notifySourceChange(instance.id)
        return AuthResult(success = true)
    }

}

package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.json.Json

@OptIn(ExperimentalTime::class)
class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val syncMetaDao: SyncMetaDao,
    private val json: Json,
) {
    private class LookupCache {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val keyMappings = HashMap<String, String>()
    }

    private companion object

    // Applies one playlist-position payload to the local store, either removing the entry or upserting it.
    private suspend fun applyPlaylistPosition(syncKey: String, payloadJson: String, deleteFlag: Boolean): Boolean {
        val payload = json.decodeFromString(PlaylistPositionSyncPayload.serializer(), payloadJson)
        val parsed = SyncKeys.parsePlaylistPositionKey(syncKey)
        // Blank payload fields fall back to the values parsed from the sync key, so a payload with
        // empty keys still resolves.
        val sourceTrackKey = payload.sourceTrackKey.ifBlank { parsed.sourceTrackKey }
        val tagKey = payload.tagKey.ifBlank { parsed.tagKey }

        if (deleteFlag) {
            val sourceTrack = findSourceTrack(sourceTrackKey)
            val parsedTag = SyncKeys.parseTagKey(tagKey)
            val tagInstance = findSourceInstance(parsedTag.instanceSyncKey)
            // A delete whose track or instance is not known locally has nothing to remove, so it
            // counts as applied and returns true.
            return if (sourceTrack == null || tagInstance == null) {
                true
            } else {
                val deletedSourceType = parseSourceType(parsedTag.tagSource)
                // For file imports the whole tag is removed instead of a single position entry, on
                // delete and upsert alike.
                if (isFileImport(deletedSourceType, parsedTag.tagIdAtSource)) {
                    removeTag(
                        sourceType = deletedSourceType,
                        instanceId = tagInstance.id,
                        tagIdAtSource = parsedTag.tagIdAtSource,
                    )
                } else {
                    // The position comes from the sync key, not the payload, so the entry
                    // addressed by the key is the one removed.
                    sourceTrackPlaylistPositionDao.deleteEntryByPosition(
                        sourceTrackId = sourceTrack.id,
                        sourceType = deletedSourceType,
                        sourceInstanceId = tagInstance.id,
                        tagIdAtSource = parsedTag.tagIdAtSource,
                        trackPosition = parsed.position.toInt(),
                    )
                    submitPlaylistRestore(
                        PlaylistRestoreKey(
                            sourceType = deletedSourceType,
                            sourceInstanceId = tagInstance.id,
                            tagIdAtSource = parsedTag.tagIdAtSource,
                        )
                    )
                }
                notifySourceChange(tagInstance.id)
                true
            }
        }

        // Returning false reports the payload as not applied when the track, instance or tag
        // cannot be resolved.
        val sourceTrack = resolveSourceTrack(sourceTrackKey) ?: return false
        val parsedTag = SyncKeys.parseTagKey(tagKey)
        // Only the upsert path passes the instance key through resolveUniqueKey; the delete path
        // looks up the raw key.
        val tagInstance = findSourceInstance(resolveUniqueKey(parsedTag.instanceSyncKey)) ?: return false
        val sourceType = parseSourceType(parsedTag.tagSource)

        if (isFileImport(sourceType, parsedTag.tagIdAtSource)) {
            removeTag(
                sourceType = sourceType,
                instanceId = tagInstance.id,
                tagIdAtSource = parsedTag.tagIdAtSource,
            )
            return true
        }

        // The tag must already exist; the result is only checked for null, so no position is
        // written for a missing tag.
        findTag(
            sourceType = sourceType,
            instanceId = tagInstance.id,
            tagIdAtSource = parsedTag.tagIdAtSource,
        ) ?: return false
        sourceTrackPlaylistPositionDao.upsertRemotePosition(
            sourceTrackId = sourceTrack.id,
            sourceType = sourceType,
            sourceInstanceId = tagInstance.id,
            tagIdAtSource = parsedTag.tagIdAtSource,
            trackPosition = payload.position,
            addedAt = payload.addedAtMs?.let { Instant.fromEpochMilliseconds(it) },
            playlistItemIdAtSource = payload.playlistItemIdAtSource,
            crossRefStatus = parseCrossRefStatus(payload.status),
        )
        // The restore is submitted only after the position is written, and listeners are notified
        // last.
        submitPlaylistRestore(
            PlaylistRestoreKey(
                sourceType = sourceType,
                sourceInstanceId = tagInstance.id,
                tagIdAtSource = parsedTag.tagIdAtSource,
            )
        )
        notifySourceChange(tagInstance.id)
        return true
    }
}

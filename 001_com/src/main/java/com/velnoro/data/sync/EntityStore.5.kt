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
import com.velnoro.p3.data.room.entities.SnapshotEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.p3.logging.Logger2
import kotlinx.serialization.json.Json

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
    private val syncMetaDao: SyncMetaDao,
    private val json: Json,
) {

    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()

        /** Key: Triple(sourceType, sourceInstanceId, sourceTagId) */
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()

        val stringCache = HashMap<String, String>()
    }

    private companion object

    /**
     * Applies a remote tag snapshot payload, or removes the local snapshot when the
     * change marks it deleted.
     */
    private suspend fun applySnapshotPayload(
        syncKey: String,
        payloadJson: String,
        isDeleted: Boolean
    ) {
        // A payload that fails to decode becomes null, so the fields below can still come from the
        // sync key; this lets deletions without a usable payload proceed.
        val payload = runCatching {
            json.decodeFromString<SnapshotSyncPayload>(payloadJson)
        }.getOrNull()
        val parsedTagKey = runCatching { SyncKeys.parseTagKey(syncKey) }.getOrNull()
        // Payload fields win over the parsed key, and blank ones count as missing. If neither
        // source gives a value, the change is dropped silently.
        val instanceKey =
            payload?.sourceInstanceSyncKey?.takeIf { it.isNotBlank() }
                ?: parsedTagKey?.instanceSyncKey
                ?: return
        val tagIdAtSource =
            payload?.tagIdAtSource?.takeIf { it.isNotBlank() }
                ?: parsedTagKey?.tagIdAtSource
                ?: return
        val sourceTypeName =
            payload?.sourceType?.takeIf { it.isNotBlank() }
                ?: parsedTagKey?.tagSource
                ?: return
        val sourceType = parseSourceType(sourceTypeName)

        if (isDeleted) {
            val existingInstance = findSourceInstance(instanceKey) ?: return
            val instanceMeta = syncMetaDao.find(
                entityType = "source_instance",
                syncKey = instanceKey
            )
            // A snapshot whose source instance is itself marked deleted is left untouched here.
            if (instanceMeta?.deleted == true) return
            snapshotDao.delete(existingInstance.id, tagIdAtSource)
            onSourceChanged(existingInstance.id)
            return
        }

        // A non-deleted change without a decodable payload is ignored.
        val remote = payload ?: return
        val resolvedKey = resolveUniqueKey(instanceKey)
        val instance = loadSourceInstance(resolvedKey, sourceType)
        // Unlike the payload decode above, this one is not wrapped in runCatching, so malformed
        // snapshotJson throws to the caller.
        val remoteSnapshot = json.decodeFromString(TagSnapshot.serializer(), remote.snapshotJson)
        val trackSource = SnapshotSourceAssigner.createSource(
            sourceType = sourceType,
            sourceInstanceId = instance.id,
            instanceName = instance.name,
            instanceRootPath = instance.rootPath
        )
        val normalizedItems = remoteSnapshot.items.map { item ->
            SnapshotSourceAssigner.normalizeItem(item)
        }
        // Source and tagIdAtSource are replaced with local values, so the stored snapshot refers
        // to the local instance whatever the remote payload carried.
        val sanitizedRemote = remoteSnapshot.copy(
            source = trackSource,
            tagIdAtSource = tagIdAtSource,
            items = normalizedItems
        )
        // An empty remote snapshot never overwrites a playlist that still has local positions;
        // returning here also skips the restore request and change notification below.
        if (sanitizedRemote.items.isEmpty()) {
            val existingPositions = sourceTrackPlaylistPositionDao.getByPlaylist(
                sourceType = sourceType,
                sourceInstanceId = instance.id,
                playlistId = tagIdAtSource
            )
            if (existingPositions.isNotEmpty()) {
                Logger2.instance.info("CollectionRemoteEntityApplicator") {
                    keepLocalBaseMessage(sourceType, tagIdAtSource)
                }
                return
            }
        }

        // The snapshot is stored before the tags are synced and the restore request is submitted,
        // so both see the new data.
        snapshotDao.replace(
            SnapshotEntity(
                sourceInstanceId = instance.id,
                tagIdAtSource = tagIdAtSource,
                snapshotData = json.encodeToString(TagSnapshot.serializer(), sanitizedRemote),
                createdAt = remote.createdAtMs
            )
        )
        syncTagSnapshot(sourceType, instance.id, tagIdAtSource, sanitizedRemote)
        submitItem(
            PlaylistRestoreKey(
                sourceType = sourceType,
                sourceInstanceId = instance.id,
                tagIdAtSource = tagIdAtSource
            )
        )
        onSourceChanged(instance.id)
    }

}

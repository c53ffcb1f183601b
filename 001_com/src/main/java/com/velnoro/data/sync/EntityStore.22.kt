package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LibraryFolderDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import kotlin.time.Clock
import kotlinx.serialization.json.Json

/**
 * Applies incoming sync payloads to the Room tables through the DAOs passed in.
 */
class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val libraryFolderDao: LibraryFolderDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val albumSourceDao: AlbumSourceDao,
    private val artistDao: ArtistDao,
    private val genreDao: GenreDao,
    private val imageDao: ImageDao,
    private val json: Json,
) {
    /**
     * Nullable: while no batcher is set, the ?. calls below skip it and only the DAOs are touched.
     */
    private var batcher: SyncBatching.Batcher? = null

    /**
     * Per-sync lookup maps keyed by sync key, or by source type, id and name for tags.
     */
    private class SyncCache {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val resolvedKeys = HashMap<String, String>()
    }

    private companion object

    private suspend fun syncLibraryFolder(folderKey: String, payloadJson: String, inactive: Boolean) {
        val payload = json.decodeFromString<LibraryFolderSyncPayload>(payloadJson)
        val parsed = SyncKeys.parseLibraryFolderKey(folderKey)
        // A blank payload field falls back to the value parsed from the folder key, so either
        // source alone is enough.
        val instanceKey = payload.sourceInstanceSyncKey.ifBlank { parsed.instanceSyncKey }
        val instance = loadSourceInstance(resolveUniqueKey(instanceKey), parseSourceType(payload.sourceType.ifBlank { parsed.sourceType }))
        val sourceType = parseSourceType(payload.sourceType.ifBlank { parsed.sourceType })
        val folderIdAtSource = payload.folderIdAtSource.ifBlank { parsed.folderIdAtSource }
        val now = Clock.System.now()
        // Read before the upsert so a re-synced folder keeps its original createdAt while
        // updatedAt moves to now.
        val existing = libraryFolderDao.getByIdAtSource(sourceType = sourceType, sourceInstanceId = instance.id, folderIdAtSource = folderIdAtSource)
        // Upsert with inactive set always stores status "Inactive", whatever the payload says.
        libraryFolderDao.upsertAll(
            listOf(
                LibraryFolderEntity(
                    sourceType = sourceType,
                    sourceInstanceId = instance.id,
                    folderIdAtSource = folderIdAtSource,
                    name = payload.name,
                    parentFolderIdAtSource = payload.parentFolderIdAtSource,
                    position = payload.position,
                    kind = payload.kind,
                    status = if (inactive) "Inactive" else payload.status,
                    createdAt = existing?.createdAt ?: now,
                    updatedAt = now,
                )
            )
        )
        // Runs only after the upsert completes, so anything reacting to the change sees the new
        // row.
        notifySourceChange(instance.id)
    }

    private suspend fun syncImage(rawPayload: String, removed: Boolean) {
        val payload = json.decodeFromString<ImageSyncPayload>(rawPayload)
        val existing = findOrCreateImage(payload.imageKey, payload.url)
        if (removed) {
            // A removal with no matching image does nothing; otherwise the row is deleted and also
            // dropped from the batcher.
            if (existing != null) { imageDao.deleteImage(existing); batcher?.remove(existing) }
            return
        }
        syncImage(payload)
    }
}

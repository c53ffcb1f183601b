package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import kotlinx.serialization.json.Json

class EntityStore(
    private val database: MusicSyncDatabase,
) {
    private val snapshotDao: SnapshotDao = database.snapshotDao
    private val trackDao: TrackDao = database.trackDao
    private val albumDao: AlbumDao = database.albumDao
    private val albumSourceDao: AlbumSourceDao = database.albumSourceDao
    private val artistDao: ArtistDao = database.artistDao
    private val genreDao: GenreDao = database.genreDao
    private val sourceInstanceDao: SourceInstanceDao = database.sourceInstanceDao
    private val linkGroupDao: LinkGroupDao = database.linkGroupDao
    private val sourceTrackTagDao: SourceTrackTagDao = database.sourceTrackTagDao
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao = database.sourceTrackPlaylistPositionDao
    private val json: Json = SyncJson

    // Applies a synced album payload to the local album row: deletes it, or creates it if missing
    // and then updates its name and cover image.
    private suspend fun syncAlbumPayload(
        entityJson: String,
        isDeleted: Boolean,
    ) {
        val payload = json.decodeFromString(AlbumSyncPayload.serializer(), entityJson)
        val uniqueKey = resolveUniqueKey(payload.syncId)
        val existing = albumDao.getAlbumBySyncId(uniqueKey)
        // A delete for an album that has no local row is ignored. The row is looked up first so it
        // can be removed by its local albumId.
        if (isDeleted) {
            existing?.let { albumDao.deleteAlbumById(it.albumId) }
            return
        }
        // If the new row can't be read back by the id the insert returned, it is looked up again
        // by its sync key. If both lookups fail, the sync stops with an exception instead of
        // updating nothing.
        val album = existing ?: albumDao.getAlbumById(
            albumDao.insertAlbum(
                AlbumEntity(
                    syncId = uniqueKey,
                    name = payload.name,
                    albumCoverImageId = null,
                ),
            ),
        ) ?: albumDao.getAlbumBySyncId(uniqueKey)
            ?: throw IllegalStateException("Inserted album $uniqueKey was not found")
        // The name always comes from the payload. A payload without coverImageKey keeps the
        // current cover, so this path never clears a cover.
        val updated = album.copy(
            name = payload.name,
            albumCoverImageId = payload.coverImageKey?.let { getOrCreateCoverImageId(it) }
                ?: album.albumCoverImageId,
        )
        // Skips the write when nothing changed, for example a new album whose payload has no
        // cover.
        if (updated != album) {
            albumDao.updateAlbum(updated)
        }
    }

    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val mediaUrlCache = HashMap<String, String>()
    }

    private companion object
}

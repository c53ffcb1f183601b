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
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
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
    private val genreDao: GenreDao
) {

    /**
     * Extra fields in a sync payload are skipped instead of making decoding throw. Malformed JSON
     * still throws out of the sync methods below.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    private companion object

    // Returns false only when an insert refers to an album that is not stored yet.
    private suspend fun syncAlbumSource(sourceJson: String, isDelete: Boolean): Boolean {
        val payload = json.decodeFromString(AlbumSourceSyncPayload.serializer(), sourceJson)

        val albumSyncId = resolveUniqueKey(payload.albumSyncId)
        val sourceInstanceSyncKey = resolveUniqueKey(payload.sourceInstanceSyncKey)

        return if (!isDelete) {
            // A missing album returns false before any source instance is looked up or any row is
            // written.
            val album = albumDao.getAlbumBySyncId(albumSyncId) ?: return false
            val sourceInstance = loadSourceInstance(
                sourceInstanceSyncKey,
                parseSourceType(payload.sourceType)
            )
            albumSourceDao.insert(
                AlbumSourceEntity(
                    album.albumId,
                    parseSourceType(payload.sourceType),
                    payload.albumIdAtSource,
                    sourceInstance.id
                )
            )
            // Listeners are notified only after the insert call returns, for the instance the row
            // was written under.
            notifySourceChange(sourceInstance.id)
            true
        } else {
            val album = albumDao.getAlbumBySyncId(albumSyncId)
            // The delete path only looks the instance up, so it never goes through
            // loadSourceInstance.
            val sourceInstance = findSourceInstance(sourceInstanceSyncKey)
            // A delete whose album or source instance is not stored has nothing to remove, so it
            // still reports success.
            if (album != null && sourceInstance != null) {
                albumSourceDao.delete(
                    album.albumId,
                    parseSourceType(payload.sourceType),
                    payload.albumIdAtSource,
                    sourceInstance.id
                )
                notifySourceChange(sourceInstance.id)
            }
            true
        }
    }

    private suspend fun syncArtist(sourceJson: String, isDelete: Boolean) {
        val payload = json.decodeFromString(ArtistSyncPayload.serializer(), sourceJson)

        // Only the display name is carried from the payload, so inserts and deletes both work from
        // an entity built from the name alone.
        val artist = ArtistEntity(
            artistName = payload.displayName
        )

        if (isDelete) {
            artistDao.deleteArtist(artist)
        } else {
            artistDao.insertArtist(artist)
        }
    }

}

package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import com.velnoro.domain.sync.collection.MissingDependency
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
    private val trackAlbumDao: TrackAlbumDao,
    private val artistDao: ArtistDao,
    private val genreDao: GenreDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
    private val json: Json
) {

    private companion object

    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        /**
         * Tags are cached per source type, numeric id and string, so equal strings under different
         * sources stay separate.
         */
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    private val trackIds: Set<Long>

    // Takes a serialized track-album payload and either adds or removes the link between a
    // track and an album, looking both up by their sync ids.
    private suspend fun applyTrackAlbumSync(rawPayload: String, deleteFlag: Boolean): EntityApplyDetails {
        // A malformed payload throws from here and is not turned into a failed EntityApplyDetails.
        val payload = json.decodeFromString(TrackAlbumSyncPayload.serializer(), rawPayload)
        val trackKey = resolveUniqueKey(payload.trackSyncId)
        val albumKey = resolveUniqueKey(payload.albumSyncId)

        // A delete succeeds even when the track or album is absent, so replaying it, or receiving
        // it before the rows exist, leaves nothing to retry.
        if (deleteFlag) {
            val track = findTrackBySyncId(payload.trackSyncId)
            val album = albumDao.getAlbumBySyncId(albumKey)
            if (track != null && album != null) {
                trackAlbumDao.deleteTrackAlbumCrossRef(TrackAlbumEntity(track.trackId, album.albumId))
            }
        } else {
            // Each missing row is reported under its resolved key and nothing is inserted, so the
            // caller can apply this payload again once that track or album has synced.
            val track = findTrackByKey(trackKey) ?: return EntityApplyDetails(success = false, missingDependencies = listOf(MissingDependency("track", trackKey)))
            // The track is checked first, so when both rows are absent only the track is reported.
            val album = albumDao.getAlbumBySyncId(albumKey) ?: return EntityApplyDetails(success = false, missingDependencies = listOf(MissingDependency("album", albumKey)))
            trackAlbumDao.insertTrackAlbumCrossRef(
                TrackAlbumEntity(track.trackId, album.albumId)
            )
        }
        return EntityApplyDetails(success = true)
    }

}

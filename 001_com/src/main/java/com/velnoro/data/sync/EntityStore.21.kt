package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.GenreEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackArtistEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import com.velnoro.domain.sync.collection.MissingReference
import kotlinx.serialization.json.Json

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val genreDao: GenreDao,
    private val trackGenreDao: TrackGenreDao,
    private val captureMatchHintDao: CaptureMatchHintDao,
    private val json: Json,
) {
    private val ids: MutableSet<Long> = mutableSetOf()

    /**
     * Caches of resolved source instances, tags and strings.
     */
    private class SyncCaches {
        val stringCache = HashMap<String, String>()
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
    }

    private companion object

    /**
     * Applies a track-artist payload. On delete, removes the track's artist row for the
     * normalised artist name; otherwise inserts the artist and the track-artist row and
     * sets the row's position. Fails with the resolved track key when the track is not found.
     */
    private suspend fun applyTrackArtistSync(payloadJson: String, isDeleted: Boolean): EntityApplyDetails {
        // Malformed JSON makes decodeFromString throw, and the exception is not caught here, so it
        // reaches the caller.
        val payload = json.decodeFromString(TrackArtistSyncPayload.serializer(), payloadJson)
        // The key is resolved before branching, but only the insert path looks the track up by it
        // and reports it in the missing reference.
        val fileIdentity = resolveUniqueKey(payload.trackSyncId)
        if (isDeleted) {
            // Remove the track's row for the normalised artist name.
            _findTrackBySyncIdUnused(payload.trackSyncId)?.let { track ->
                trackArtistDao.deleteForTrackAndNorm(track.trackId, payload.artistNormName)
            }
            // A delete counts as applied even when no track matches, so deleting an unknown or
            // already-removed track does nothing and records no missing reference.
            return EntityApplyDetails(true)
        } else {
            // A missing track fails the apply with a "track" reference carrying the resolved key,
            // not the raw sync id.
            val track = findTrackByKey(fileIdentity)
                ?: return EntityApplyDetails(false, listOf(MissingReference("track", fileIdentity)))
            // Insert the artist, then the track-artist row.
            artistDao.insertArtist(ArtistEntity(payload.displayName))
            trackArtistDao.insert(
                TrackArtistEntity(
                    track.trackId,
                    payload.displayName,
                    payload.artistNormName,
                    payload.position,
                )
            )
            // Set the row's position to the payload's.
            trackArtistDao.updatePosition(track.trackId, payload.displayName, payload.position)
            return EntityApplyDetails(true)
        }
    }

    /**
     * Applies a genre payload: inserts or deletes the [GenreEntity] with the payload's
     * display name.
     */
    private suspend fun applyGenreSync(payloadJson: String, isDeleted: Boolean) {
        val payload = json.decodeFromString(GenreSyncPayload.serializer(), payloadJson)
        // Insert and delete both build the entity from the display name alone, and this method
        // reports no result to the caller.
        val entity = GenreEntity(payload.displayName)
        if (isDeleted) {
            genreDao.deleteGenre(entity)
        } else {
            genreDao.insertGenre(entity)
        }
    }

    /**
     * Applies a track-genre payload. On delete, removes the track's genre row; otherwise
     * inserts the [GenreEntity] and the track-genre row. Fails with the resolved track key
     * when the track is not found.
     */
    private suspend fun applyTrackGenreSync(payloadJson: String, isDeleted: Boolean): EntityApplyDetails {
        val payload = json.decodeFromString(TrackGenreSyncPayload.serializer(), payloadJson)
        val fileIdentity = resolveUniqueKey(payload.trackSyncId)
        if (isDeleted) {
            val track = _findTrackBySyncIdUnused(payload.trackSyncId)
            if (track != null) {
                // Delete by display name, or by the normalised name when the display name is blank.
                val deleteKey = payload.displayName.ifBlank { payload.genreNormName }
                trackGenreDao.deleteForTrackAndName(track.trackId, deleteKey)
            }
            // As with track artists, a delete with no matching track still reports success.
            return EntityApplyDetails(true)
        } else {
            // A missing track fails the apply with a "track" reference carrying the resolved key,
            // not the raw sync id.
            val track = findTrackByKey(fileIdentity)
                ?: return EntityApplyDetails(false, listOf(MissingReference("track", fileIdentity)))
            // Insert the genre, then the track-genre row.
            genreDao.insertGenre(
                GenreEntity(payload.displayName)
            )
            trackGenreDao.insert(
                TrackGenreEntity(
                    track.trackId,
                    payload.displayName,
                )
            )
            return EntityApplyDetails(true)
        }
    }
}

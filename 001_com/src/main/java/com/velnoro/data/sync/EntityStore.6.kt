package com.velnoro.data.sync

import com.velnoro.p3.data.filtering.SavedFilterDao
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.EntityAliasDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import java.util.HashMap
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlin.time.Clock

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
    private val imageDao: ImageDao,
    private val filter: SavedFilterDao,
    private val entityAliasDao: EntityAliasDao,
    private val json: Json,
) {

    /**
     * Lookup caches: source instances by string key, tags by
     * (source type, id, string) key, and repeated strings.
     */
    private class SyncCaches {
        val sourceInstances: HashMap<String, SourceInstanceEntity> = HashMap()
        val tags: HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity> = HashMap()
        val stringCache: HashMap<String, String> = HashMap()
    }

    // ═════════════════════════════════════════════════════════════════════════
    // TRACKS
    // ═════════════════════════════════════════════════════════════════════════

    private suspend fun syncTrack(syncKey: String, payloadJson: String, deleteFlag: Boolean) {
        if (deleteFlag) {
            // A delete for a sync key with no local track is a no-op. Here the incoming key is
            // used as given, while upserts first resolve the payload's sync id.
            val existing = findTrackBySyncId(syncKey) ?: return
            // Only delete the track when no source tracks still reference it
            val children = sourceTrackDao.getByParentTrackId(existing.trackId)
            // The id is narrowed to Int because the delete method takes an Int.
            if (children.isEmpty()) trackDao.deleteTrackById(existing.trackId.toInt())
            return
        }

        // Decoding happens before any lookup or write, so a malformed payload throws and leaves
        // the database untouched.
        val payload = json.decodeFromString<TrackSyncPayload>(payloadJson)
        // Resolve the payload's sync id to the local key, then look up an existing row.
        val resolvedKey = resolveUniqueKey(payload.syncId)
        val existing = trackDao.getTrackBySyncId(resolvedKey)

        // Reusing the existing trackId and syncId makes the update target the same row. New rows
        // start at 0L.
        val entity = TrackEntity(
            trackId = existing?.trackId ?: 0L,
            syncId = existing?.syncId ?: resolvedKey,
            title = payload.title,
            bpm = payload.bpm,
            keyNote = payload.keyNote,
            releaseDate = payload.releaseDate?.let { LocalDate.parse(it) },
            label = payload.label,
            durationSeconds = payload.durationSeconds,
            starRating = payload.starRating,
            comments = payload.comments,
            colorId = payload.colorId,
            coverImageId = payload.coverImageKey?.let { getOrCreateCoverImageId(it) }
                ?: existing?.coverImageId,
            lastNonTangleAddedAt = payload.lastNonTangleAddedAt,
            titleNorm = payload.titleNorm,
            isManualEntry = false,
            // Keep the stored timestamp when it is set; otherwise stamp with wall-clock time.
            updatedAtMs = if (existing != null && existing.updatedAtMs > 0) existing.updatedAtMs
            else Clock.System.now().toEpochMilliseconds(),
        )
        if (existing != null) {
            trackDao.updateTrack(entity)
        } else {
            trackDao.insertTrack(entity)
        }
    }

    private companion object
}

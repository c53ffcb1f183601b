package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.AlbumSourceDao
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.GenreDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.app.domain.capture.CaptureKindRules
import com.velnoro.app.domain.capture.CaptureTrackCodec
import kotlin.time.Clock
import kotlinx.serialization.encodeToString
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
    private val capturePostDao: CapturePostDao,
    private val captureExtractionDao: CaptureExtractionDao,
    private val captureExtractionStateDao: CaptureExtractionStateDao,
    private val json: Json,
) {

    private class SyncCaches {
        val sourceInstances: HashMap<String, SourceInstanceEntity> = HashMap()
        val tags: HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity> = HashMap()
        val stringCache: HashMap<String, String> = HashMap()
    }

    private companion object

    // Applies one synced capture extraction: removes it when deleted, otherwise stores it and updates stale marks.
    private suspend fun applyCaptureExtractionSync(syncKey: String, payloadJson: String, deleted: Boolean) {
        // The content hash is taken from the sync key, not the payload, and stored as contentHash.
        // The key is parsed even for deletions.
        val parsed = SyncKeys.parseCaptureExtractionKey(syncKey)
        if (deleted) {
            // A deletion removes both the extraction and its state row under the same key, without
            // decoding the payload.
            captureExtractionDao.deleteById(syncKey)
            captureExtractionStateDao.deleteById(syncKey)
            return
        }
        val payload = json.decodeFromString(CaptureExtractionSyncPayload.serializer(), payloadJson)
        // One timestamp is shared by every stale mark in this call, while updatedAtMs is copied
        // from the payload.
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val post = capturePostDao.getById(payload.postId)
        val localTrack = CaptureTrackCodec.decodeTrackPayload(post?.localTrackJson, json)
        val dismissKey = localTrack?.let {
            CaptureTrackCodec.trackKeyWithPrefix(payload.postId, it)
        }
        // Staleness starts from the payload and is only ever raised to true here, never cleared.
        var incomingStale = payload.stale
        if (localTrack != null && dismissKey != null && dismissKey != payload.id) {
            val oldState = captureExtractionStateDao.getById(payload.id)
            // An existing "saved" state on the incoming id decides which side goes stale: without
            // it the incoming row is stored stale, and with it the local track's key is marked
            // instead.
            val savedOvercount = oldState?.status == "saved"
            if (!isTextPayload(localTrack)) {
                if (!savedOvercount) {
                    incomingStale = true
                } else {
                    markCaptureStale(dismissKey, nowMs)
                }
            } else {
                if (!CaptureKindRules.isEmptySlide(payload.kind)) {
                    val dismissState = captureExtractionStateDao.getById(dismissKey)
                    // An existing state row for the local track key is left untouched.
                    if (dismissState == null) {
                        markCaptureStale(dismissKey, nowMs)
                    }
                }
            }
        }
        // Empty artist and provenance lists are stored as null rather than as an empty JSON array.
        captureExtractionDao.upsert(
            CaptureExtractionEntity(
                id = payload.id,
                postId = payload.postId,
                contentHash = parsed.contentHashHex,
                kind = payload.kind,
                title = payload.title,
                artistsJson = payload.artists.takeIf { it.isNotEmpty() }?.let { json.encodeToString(it) },
                album = payload.album,
                isrc = payload.isrc,
                confidence = payload.confidence,
                provenanceJson = payload.provenance.takeIf { it.isNotEmpty() }?.let { json.encodeToString(it) },
                stale = incomingStale,
                slideIndex = payload.slideIndex,
                slideCount = payload.slideCount,
                updatedAtMs = payload.updatedAtMs,
            ),
        )
        // Other captures of the post go stale only when there is no local track or its key equals
        // this extraction's id.
        if (localTrack == null || dismissKey == payload.id) {
            markOtherCapturesStale(payload.postId, payload.id, nowMs)
        }
    }
}

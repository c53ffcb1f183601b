package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.app.domain.capture.CaptureMapper
import com.velnoro.app.domain.capture.CaptureTypes
import kotlinx.serialization.json.Json
import kotlin.time.Clock

internal class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val linkGroupDao: LinkGroupDao,
    private val artistDao: ArtistDao,
    private val captureExtractionDao: CaptureExtractionDao,
    private val captureExtractionStateDao: CaptureExtractionStateDao,
    private val json: Json,
) {
    /** Lookup caches for source instances, tags and resolved strings. */
    private class SyncCache {
        val sourceInstancesById = HashMap<String, SourceInstanceEntity>()
        val tagsByKey = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val resolvedStrings = HashMap<String, String>()
    }

    private companion object

    /** Upserts the extraction row for a local capture and marks other captures of the post stale. */
    private suspend fun upsertLocalCapture(postId: String, payload: CaptureLocalTrackPayload) {
        val nowMs = Clock.System.now().toEpochMilliseconds()
        val extraction = CaptureMapper.toExtractionEntity(postId, payload, nowMs, json)
        val existingExt = captureExtractionDao.getById(extraction.id)
        // An existing extraction is never replaced when it is already stale, and only rows that
        // carry client provenance get overwritten; other captures of the post are left untouched
        // on this path.
        if (existingExt != null) {
            if (existingExt.stale) return
            if (!CaptureMapper.hasClientProvenance(existingExt, json)) {
                return
            }
            captureExtractionDao.upsert(extraction)
            return
        }
        // A new text capture starts stale when the post already has a live, non-empty-slide
        // extraction without client provenance, so that row keeps precedence.
        val markStale =
            isTextPayload(payload) &&
                captureExtractionDao.getByPostId(postId).any {
                !it.stale &&
                    !CaptureTypes.isEmptySlide(it.kind) &&
                    !CaptureMapper.hasClientProvenance(it, json)
            }
        val toWrite = if (markStale) extraction.copy(stale = true) else extraction
        captureExtractionDao.upsert(toWrite)
        // This still runs when the new row was written stale, so at most the new capture remains
        // live among client rows.
        markOtherCapturesStale(postId, extraction.id, extraction.updatedAtMs)
    }

    private fun isTextPayload(payload: CaptureLocalTrackPayload): Boolean =
        payload.sourcePlatform == "text"

    private suspend fun markCaptureStale(captureId: String, updatedAtMs: Long) {
        val row = captureExtractionDao.getById(captureId) ?: return
        // Rows without client provenance are never marked stale here.
        if (!CaptureMapper.hasClientProvenance(row, json)) return
        if (row.stale) return
        captureExtractionDao.upsert(row.copy(stale = true, updatedAtMs = updatedAtMs))
    }

    private suspend fun markOtherCapturesStale(postId: String, keepId: String, updatedAtMs: Long) {
        captureExtractionDao.getByPostId(postId).forEach { other ->
            if (other.id == keepId) return@forEach
            if (!CaptureMapper.hasClientProvenance(other, json)) return@forEach
            // Captures that already have an extraction state row are kept as they are.
            if (captureExtractionStateDao.getById(other.id) != null) return@forEach
            // The check skips rewriting rows that are already stale, so their updatedAtMs is not
            // moved forward.
            if (!other.stale) {
                captureExtractionDao.upsert(
                    other.copy(stale = true, updatedAtMs = updatedAtMs),
                )
            }
        }
    }

    /** Applies a synced capture extraction state: deletes it or upserts the decoded payload. */
    private suspend fun applyCaptureState(key: String, payloadJson: String, deleted: Boolean) {
        // The post id and content hash come from the key, not from the payload.
        val parsed = SyncKeys.parseCaptureKey(key)
        if (deleted) {
            // Deletion goes by the full key, while upserts store payload.id as the captureId.
            captureExtractionStateDao.deleteById(key)
            return
        }
        val payload = json.decodeFromString<CaptureExtractionStateSyncPayload>(payloadJson)
        captureExtractionStateDao.upsert(
            CaptureExtractionStateEntity(
                captureId = payload.id,
                postId = parsed.postId,
                sourceContentHash = parsed.contentHashHex,
                saveStatus = payload.status,
                resultingTrackSyncId = payload.savedTrackSyncId,
                updatedAtMs = payload.updatedAtMs,
            ),
        )
    }
}

package com.velnoro.data.sync

import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.app.domain.capture.CaptureMapper
import com.velnoro.app.domain.capture.MediaUrlResolver
import kotlinx.serialization.json.Json

class EntityStore(
    private val trackDao: TrackDao,
    private val sourceInstanceDao: SourceInstanceDao,
    private val snapshotDao: SnapshotDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val linkGroupDao: LinkGroupDao,
    private val albumDao: AlbumDao,
    private val capturePostDao: CapturePostDao,
    private val capturePostParseDao: CapturePostParseDao,
    private val captureExtractionStateDao: CaptureExtractionStateDao,
    private val preferencesRepository: PreferencesRepository,
    private val json: Json,
) {

    /**
     * Only non-deleted preference records are acted on here. Deletions and every other entity type
     * pass through without effect.
     */
    fun applyEntityRecord(record: EntityRecord) {
        if (!record.deleted && record.entityType == "preference") {
            // Keys outside the mergeable catalog are dropped silently, so a roaming preference
            // must be listed there before sync will apply it.
            if (record.entityKey !in RoamingPreferenceCatalog.mergeableKeys) return
            enqueuePreferenceUpdate(
                entityKey = record.entityKey,
                payloadJson = record.payloadJson,
                deleted = false,
            )
        }
    }

    private fun enqueuePreferenceUpdate(
        entityKey: String,
        payloadJson: String,
        deleted: Boolean,
    ) {
        // The update is queued on the preferences repository rather than run inline, so it lands
        // after this call returns.
        preferencesRepository.enqueue {
            applyRoamingPreference(entityKey, payloadJson, deleted)
        }
    }

    private suspend fun applyCapturePostSync(
        entityKey: String,
        payloadJson: String,
        deleted: Boolean,
    ) {
        val postId = SyncKeys.checkPostId(entityKey)
        if (deleted) {
            capturePostDao.deleteById(postId)
            // Extraction state belongs to the post and is removed with it.
            captureExtractionStateDao.deleteByPostId(postId)
            return
        }
        val payload = json.decodeFromString(CapturePostSyncPayload.serializer(), payloadJson)
        val existing = capturePostDao.getById(payload.id)
        // A post dismissed locally stays dismissed.
        val userStatus = if (existing?.userStatus == "dismissed") "dismissed" else payload.userStatus
        // Optional fields that the payload leaves null keep their stored values. submittedAtMs
        // comes from createdAtMs only on first insert and is preserved on later syncs.
        capturePostDao.upsert(
            CapturePostEntity(
                id = payload.id,
                provider = payload.provider,
                sourceUrl = payload.sourceUrl,
                rawText = payload.rawText,
                capturedAtUtcMs = payload.createdAtMs,
                userStatus = userStatus,
                localTrackJson = CaptureMapper.encodeTrackPayload(payload.localTrack, json)
                    ?: existing?.localTrackJson,
                parseIntent = payload.parseIntent ?: existing?.parseIntent,
                submittedAtMs = if (existing == null) payload.createdAtMs else existing.submittedAtMs,
            )
        )
        // The local capture is written only when the payload carries a local track. A null track
        // leaves any existing one untouched.
        payload.localTrack?.let { upsertLocalCapture(payload.id, it) }
    }

    private suspend fun applyCapturePostParseSync(
        entityKey: String,
        payloadJson: String,
        deleted: Boolean,
    ) {
        val postId = SyncKeys.requirePostId(entityKey)
        if (deleted) {
            capturePostParseDao.deleteByPostId(postId)
            return
        }
        val payload = json.decodeFromString(CapturePostParseSyncPayload.serializer(), payloadJson)
        // Stored text is kept when the incoming value is null or blank. For example, an incoming
        // authorHandle of "" with a stored "abc" keeps "abc".
        val existing = capturePostParseDao.getByPostId(postId)
        capturePostParseDao.upsert(
            CapturePostParseEntity(
                postId = payload.postId,
                parseStatus = payload.parseStatus,
                parseErrorCode = payload.parseErrorCode,
                authorHandle = payload.authorHandle.firstNonBlank(existing?.authorHandle),
                captionSnippet = payload.captionSnippet.firstNonBlank(existing?.captionSnippet),
                previewImageKey = MediaUrlResolver.pickPreviewImageKey(
                    payload.previewImageKey,
                    existing?.previewImageKey,
                ),
                sourceUrlFingerprint = payload.fingerprint,
                slideCountObserved = payload.slideCount,
                updatedAtUtcMs = payload.updatedAtMs,
            )
        )
    }

    // Returns the receiver if it is not blank, else the fallback if it is not blank, else null.
    private fun String?.firstNonBlank(fallback: String?): String? =
        this?.takeIf { it.isNotBlank() } ?: fallback?.takeIf { it.isNotBlank() }

    private class SyncCaches {
        val sourceInstances = HashMap<String, SourceInstanceEntity>()
        val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity>()
        val stringCache = HashMap<String, String>()
    }

    companion object
}

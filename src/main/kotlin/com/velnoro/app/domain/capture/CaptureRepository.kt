package com.velnoro.app.domain.capture

import com.velnoro.data.sync.CaptureExtractionStateSyncPayload
import com.velnoro.data.sync.CaptureLocalTrackPayload
import com.velnoro.data.sync.CapturePostSyncPayload
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.JsonConfig
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import com.velnoro.p3.platform.capture.ContentCapture
import kotlin.time.Clock
import kotlinx.serialization.json.Json

/**
 * Local store of capture posts, their parse rows, extractions and extraction states. Post changes
 * are recorded for collection sync through [mutationRecorder]; captures are (re)sent and read on
 * the device through [contentCapture].
 */
class CaptureRepository(
    private val postDao: CapturePostDao,
    private val parseDao: CapturePostParseDao,
    private val extractionDao: CaptureExtractionDao,
    private val extractionStateDao: CaptureExtractionStateDao,
    private val trackDao: TrackDao,
    private val mutationRecorder: CollectionMutationRecorder,
    private val contentCapture: ContentCapture,
    private val json: Json = JsonConfig.json,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : CaptureParseGateway {

    /** Returns the post with [captureId], creating it from the given fields when it is missing. */
    suspend fun getOrCreatePost(
        captureId: String,
        provider: String,
        sourceUrl: String?,
        rawCaption: String?,
    ): CapturePostEntity {
        postDao.getById(captureId)?.let { return it }
        val post = CapturePostEntity(
            id = captureId,
            provider = provider,
            sourceUrl = sourceUrl,
            rawText = rawCaption,
            createdAtMs = clock(),
            userStatus = "active",
        )
        postDao.upsert(post)
        uploadPostById(captureId)
        return post
    }

    /** A failed parse that may be retried goes back to pending, without its error code. */
    suspend fun clearRetryableParseError(captureId: String) {
        val parse = parseDao.getByPostId(captureId) ?: return
        if (parse.parseStatus != "failed" || parse.parseErrorCode == "capture_account_required") return
        parseDao.upsert(parse.copy(parseStatus = "pending", parseErrorCode = null, updatedAtMs = clock()))
    }

    /** Sends a stored post to the capture API again; on success it is marked submitted and synced. */
    suspend fun submitCapture(captureId: String): Result<Unit> {
        val post = postDao.getById(captureId)
            ?: return Result.failure(IllegalStateException("Capture $captureId not found"))
        val mode = post.parseIntent ?: "FULL"
        val url = post.sourceUrl?.trim().orEmpty()
        val text = post.rawText?.trim().orEmpty()
        val result = when {
            url.isNotEmpty() && ProviderUrls.detectSlug(url) in setOf("instagram", "x") ->
                contentCapture.submitText(url, captureId, mode)
            text.isNotEmpty() -> contentCapture.submitTextWithMode(text, captureId, mode)
            url.isNotEmpty() -> contentCapture.submitTextWithMode(url, captureId, mode)
            else -> return Result.failure(IllegalStateException("Capture $captureId has no content to send"))
        }
        return result.map {
            clearRetryableParseError(captureId)
            markSubmitted(captureId)
            uploadPostById(captureId)
        }
    }

    suspend fun clearLocalTrack(captureId: String) {
        updatePost(captureId) { it.copy(localTrackJson = null) }
    }

    /** Returns the post as stored after the change, or null when there is no such post. */
    suspend fun updateParseIntent(captureId: String, parseIntent: String): CapturePostEntity? =
        updatePost(captureId) { it.copy(parseIntent = parseIntent) }

    /** Stores what the parse found about the post; blank values keep the stored ones. */
    suspend fun applyParseData(
        captureId: String,
        authorHandle: String?,
        captionSnippet: String?,
        previewImageUrl: String?,
        rawCaption: String?,
    ) {
        if (authorHandle.isNullOrBlank() && captionSnippet.isNullOrBlank() && previewImageUrl.isNullOrBlank()) {
            if (!rawCaption.isNullOrBlank()) updatePost(captureId) { it.copy(rawText = it.rawText ?: rawCaption) }
            return
        }
        val existing = parseDao.getByPostId(captureId)
        parseDao.upsert(
            CapturePostParseEntity(
                postId = captureId,
                parseStatus = existing?.parseStatus ?: "pending",
                parseErrorCode = existing?.parseErrorCode,
                authorHandle = authorHandle?.takeIf { it.isNotBlank() } ?: existing?.authorHandle,
                captionSnippet = captionSnippet?.takeIf { it.isNotBlank() } ?: existing?.captionSnippet,
                previewImageKey = previewImageUrl?.takeIf { it.isNotBlank() } ?: existing?.previewImageKey,
                fingerprint = existing?.fingerprint,
                slideCount = existing?.slideCount,
                updatedAtMs = clock(),
            ),
        )
        if (!rawCaption.isNullOrBlank()) updatePost(captureId) { it.copy(rawText = it.rawText ?: rawCaption) }
    }

    /** Stores the track the device resolved; null when there is no such post. */
    suspend fun attachLocalTrack(captureId: String, payload: CaptureLocalTrackPayload): CapturePostEntity? =
        updatePost(captureId) { it.copy(localTrackJson = CaptureMapper.encodeTrackPayload(payload, json)) }

    /** Writes the extraction row for a locally resolved track. */
    suspend fun createExtraction(captureId: String, payload: CaptureLocalTrackPayload): CaptureExtractionEntity {
        val extraction = CaptureMapper.toExtractionEntity(captureId, payload, clock(), json)
        extractionDao.upsert(extraction)
        return extraction
    }

    suspend fun markSubmitted(captureId: String) {
        updatePost(captureId) { it.copy(submittedAtMs = it.submittedAtMs ?: clock()) }
    }

    /** Records the post as it stands for collection sync. */
    suspend fun uploadPostById(captureId: String) {
        val post = postDao.getById(captureId) ?: return
        mutationRecorder.recordMutation(
            entityType = "capture_post",
            entityKey = post.id,
            serializePayload = {
                json.encodeToString(CapturePostSyncPayload.serializer(), CaptureMapper.toSyncPayload(post, json))
            },
        )
    }

    /**
     * Attaches the resolved track to the post, writes its extraction and records the post for
     * sync. Null when the post doesn't exist.
     */
    suspend fun extractAndSync(
        localPostId: String,
        localTrackPayload: CaptureLocalTrackPayload,
    ): CaptureExtractionEntity? {
        attachLocalTrack(localPostId, localTrackPayload) ?: return null
        val extraction = createExtraction(localPostId, localTrackPayload)
        uploadPostById(localPostId)
        return extraction
    }

    /**
     * Marks the capture's extraction as saved to the library track [trackId]. [captureId] is an
     * extraction id, or a post id whose live extraction is meant.
     */
    suspend fun linkTrackToCapture(captureId: String, trackId: Long) {
        val track = trackDao.getTrackById(trackId) ?: return
        val extraction = extractionDao.getById(captureId)
            ?: extractionDao.getByPostId(captureId).firstOrNull { !it.stale }
            ?: return
        val state = CaptureExtractionStateEntity(
            id = extraction.id,
            postId = extraction.postId,
            contentHashHex = extraction.contentHashHex,
            status = "saved",
            savedTrackSyncId = track.syncId,
            updatedAtMs = clock(),
        )
        extractionStateDao.upsert(state)
        mutationRecorder.recordMutation(
            entityType = "capture_extraction_state",
            entityKey = state.id,
            serializePayload = {
                json.encodeToString(
                    CaptureExtractionStateSyncPayload.serializer(),
                    CaptureExtractionStateSyncPayload(state.id, state.status, state.savedTrackSyncId, state.updatedAtMs),
                )
            },
        )
    }

    /** Records that the post's share never reached the server. */
    suspend fun recordNotSent(postId: String, errorCode: String) {
        val existing = parseDao.getByPostId(postId)
        parseDao.upsert(
            (existing ?: CapturePostParseEntity(postId = postId, parseStatus = "failed", updatedAtMs = clock()))
                .copy(parseStatus = "failed", parseErrorCode = errorCode, updatedAtMs = clock()),
        )
    }

    /** Records the posts captured from [url] for sync once their lookup has finished. */
    suspend fun finalizeCapture(url: String) {
        val target = url.trim()
        if (target.isEmpty()) return
        postDao.getAll()
            .filter { it.sourceUrl?.trim() == target && it.userStatus != "dismissed" }
            .forEach { uploadPostById(it.id) }
    }

    /**
     * Device read of a post: answers the server's fetch requests until it finishes. A final
     * "failed" status is stored on the parse row.
     */
    override suspend fun parseCapture(postId: String): Result<Unit> =
        contentCapture.readDevice(postId).map { response ->
            if (response.status == "failed") {
                val existing = parseDao.getByPostId(postId)
                if (existing != null) {
                    parseDao.upsert(existing.copy(parseStatus = "failed", updatedAtMs = clock()))
                }
            }
        }

    private suspend fun updatePost(
        captureId: String,
        change: (CapturePostEntity) -> CapturePostEntity,
    ): CapturePostEntity? {
        val post = postDao.getById(captureId) ?: return null
        val updated = change(post)
        if (updated != post) postDao.upsert(updated)
        return updated
    }

    companion object {
        /** Stores a parse row and its extractions for [postId]. */
        internal suspend fun syncExtractionsFor(
            parseEntity: CapturePostParseEntity,
            repository: CaptureRepository,
            postId: String,
            extractions: List<CaptureExtractionEntity>,
        ) {
            repository.parseDao.upsert(parseEntity)
            extractions.filter { it.postId == postId }.forEach { repository.extractionDao.upsert(it) }
        }
    }
}

package com.velnoro.app.domain.capture

import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.data.sync.JsonConfig
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * On-device retry for CLASSIFY captures whose permalink could not be resolved.
 *
 * Two entry points:
 *   - [healPending] scans local posts with `parseIntent == CLASSIFY` and no
 *     local track payload, and runs the on-device parser against their
 *     persisted share text or source URL.
 *   - [healEntity] re-resolves a single extraction whose local track payload
 *     is still `permalink-unresolved-v1`.
 */
class PermalinkHealer(
    private val postDao: CapturePostDao,
    private val resolver: CaptureParser,
    private val uploader: CaptureRepository,
    private val json: Json = JsonConfig.json,
) {

    private val mutex = Mutex()
    /**
     * Held in memory only and never cleared. It is read and written under the mutex in
     * healPending.
     */
    private val processedIds = mutableSetOf<String>()

    sealed interface HealResult {
        data class Healed(val extraction: CaptureExtractionEntity) : HealResult
        data object StillUnresolved : HealResult
        data object NotApplicable : HealResult
    }

    /**
     * Sweep over all posts. Each post is attempted at most once per healer
     * instance, sequentially under the mutex. Posts that resolve are marked
     * with parseIntent NONE and re-uploaded.
     *
     * Returns the count of posts whose re-upload produced an extraction.
     */
    suspend fun healPending(): Int = mutex.withLock {
        var healed = 0
        val posts = postDao.getAll()
        for (post in posts) {
            if (post.userStatus == "dismissed") continue
            if (post.parseIntent != "CLASSIFY") continue
            val payloadJson = post.localTrackJson
            if (!payloadJson.isNullOrBlank()) continue
            // The id is recorded before parsing, so a post that fails to resolve is not retried by
            // this healer instance. Only a new instance attempts it again.
            if (post.id in processedIds) continue
            processedIds.add(post.id)

            // Share text takes precedence over the source URL. A post with both null or blank is
            // skipped but still counts as processed.
            val text = listOfNotNull(post.rawText, post.sourceUrl)
                .firstOrNull { it.isNotBlank() } ?: continue

            val result = resolver.resolveCaptionText(text)
            val parsed = result.localTrack ?: continue
            // A result that still asks for classification, or that carries the unresolved marker,
            // is left alone.
            if (result.parseIntent != "NONE") continue
            if (parsed.resolverVersion == "permalink-unresolved-v1") {
                continue
            }

            // The parse intent is still CLASSIFY here, so a null result leaves the post eligible
            // for later sweeps.
            val entity = uploader.extractAndSync(
                localPostId = post.id,
                localTrackPayload = parsed,
            )
            if (entity != null) {
                // Mark the post as no longer needing classification once the re-upload succeeded;
                // it is recorded again so the synced post carries NONE too.
                uploader.updateParseIntent(post.id, "NONE")
                uploader.uploadPostById(post.id)
                healed++
            }
        }
        healed
    }

    /**
     * On-demand heal for a single extraction.
     *
     * Returns [HealResult.Healed] when the payload resolved and the re-upload
     * produced an extraction, [HealResult.StillUnresolved] when resolution or
     * the re-upload yielded nothing, and [HealResult.NotApplicable] when the
     * extraction is not a permalink-unresolved candidate.
     */
    suspend fun healEntity(extraction: CaptureExtractionEntity): HealResult {
        if (!CaptureMapper.hasClientProvenance(extraction, json)) {
            return HealResult.NotApplicable
        }
        val post = postDao.getById(extraction.postId) ?: return HealResult.NotApplicable
        val payload = CaptureMapper.decodeTrackPayload(post.localTrackJson, json)
            ?: return HealResult.NotApplicable
        if (payload.resolverVersion != "permalink-unresolved-v1") {
            return HealResult.NotApplicable
        }
        // Proceed only if this extraction's id is the key derived from this post and payload.
        if (CaptureMapper.trackKeyWithPrefix(post.id, payload) != extraction.id) {
            return HealResult.NotApplicable
        }

        val parsed = resolver.resolveUnresolvedPayload(payload) ?: return HealResult.StillUnresolved
        val healed = uploader.extractAndSync(
            localPostId = post.id,
            localTrackPayload = parsed,
        ) ?: return HealResult.StillUnresolved
        return HealResult.Healed(healed)
    }
}

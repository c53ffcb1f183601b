/*
 * Scans every stored capture post and resends the ones that were never submitted and whose parse
 * has not reached "parsed", returning how many resends succeeded. reconcile filters each post,
 * then hands any post with a URL or text to submitPost. submitPost picks a ContentCapture call by
 * URL provider and content, then marks the post submitted and uploads it through
 * CaptureRepository. A post with no content is recorded as not sent only after parseWaitMs, and
 * only if the fallback resolver's pending ids do not include it. Those ids are fetched at most
 * once per run.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CaptureRouting
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.capture.ContentCapture
import com.velnoro.platform.search.permalink.MusicPermalinkParser
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Submits orphan `capture_post` rows whose share never reached the server
 * ([CapturePostEntity.submittedAtMs] is still null) but which are still waiting
 * for parse.
 */
class CaptureUnsubmittedPostReconciler(
    private val postDao: CapturePostDao,
    private val parseDao: CapturePostParseDao,
    private val platformClient: ContentCapture,
    private val submitter: CaptureRepository,
    private val logger: Logger2,
    /**
     * Survivor resolver. Optional; consulted only on the parse-timeout fallback
     * path before a share-loss is recorded.
     */
    private val fallbackResolver: CaptureQueue? = null,
    private val minAgeMs: Long = 30_000L,
    private val parseWaitMs: Long = 300_000L,
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    /**
     * @return number of orphan posts successfully submitted.
     */
    suspend fun reconcile(): Int {
        val now = nowMs()
        var submitted = 0
        // Null means the pending ids have not been fetched yet. If there is no fallbackResolver,
        // the set is empty, so every eligible contentless post is recorded.
        var survivorIds: Set<String>? = null
        postDao.getAll().forEach { post ->
            if (post.userStatus == "dismissed") return@forEach
            // With the default minAgeMs, a post created 20_000 ms ago is skipped, since 20_000 <
            // 30_000. A later run picks it up.
            if (now - post.createdAtMs < minAgeMs) return@forEach
            if (post.submittedAtMs != null) return@forEach

            val parse = parseDao.getByPostId(post.id)
            // A missing parse row counts as unsettled, so the post continues.
            val parseSettled = parse?.parseStatus == "parsed"
            if (parseSettled) return@forEach

            val captureType = classifyCapture(post)
            val postUrl = post.sourceUrl?.trim().orEmpty()
            val postText = post.rawText?.trim().orEmpty()
            if (postUrl.isNotEmpty() || postText.isNotEmpty()) {
                if (submitPost(post, postUrl, postText, captureType)) {
                    submitted += 1
                }
                // The loop leaves here whether or not the resend worked, so a post with content
                // never reaches the share-loss path.
                return@forEach
            }

            // No submittable content: wait parseWaitMs before declaring share-loss.
            val parseFailed = parse?.parseStatus == "failed"
            // With the defaults, a contentless post aged 200_000 ms waits, while one aged 300_000
            // ms continues. A post whose parse failed is skipped at any age.
            if (parseFailed || now - post.createdAtMs < parseWaitMs) return@forEach

            // Last resort: only mark share-not-sent if the fallback resolver does
            // not report this capture as a survivor.
            val survivors =
                survivorIds
                    ?: (fallbackResolver?.pendingIds().orEmpty()).also { survivorIds = it }
            if (post.id !in survivors) {
                logger.warn(
                    "CaptureUnsubmittedPostReconciler",
                ) { "capture_post ${post.id} never reached the server and cannot be resent" }
                submitter.recordNotSent(post.id, "capture_share_not_sent")
            }
        }
        return submitted
    }

    private suspend fun submitPost(
        post: CapturePostEntity,
        postUrl: String,
        postText: String,
        captureType: String,
    ): Boolean {
        val postId = post.id
        val result =
            when {
                // Branch order matters. A URL from a supported provider goes through submitText.
                // Otherwise non-empty text wins over the URL, and either one is passed as
                // sourceUrl.
                isSupportedPlatform(postUrl) ->
                    platformClient.submitText(
                        text = postUrl,
                        submissionId = postId,
                        mode = captureType,
                    )
                postText.isNotEmpty() ->
                    platformClient.submitTextWithMode(
                        sourceUrl = postText,
                        submissionId = postId,
                        mode = captureType,
                    )
                postUrl.isNotEmpty() ->
                    platformClient.submitTextWithMode(
                        sourceUrl = postUrl,
                        submissionId = postId,
                        mode = captureType,
                    )
                else -> return false
            }
        // On failure the method returns false before markSubmitted, so a later run can consider
        // the post again.
        val failure = result.exceptionOrNull()
        if (failure != null) {
            logger.warn("CaptureUnsubmittedPostReconciler") {
                "Resubmit capture_post ${post.id} failed: ${failure.message}"
            }
            return false
        }
        // Runs only after a successful result, marking the post first and then uploading it by id.
        submitter.markSubmitted(postId)
        submitter.uploadPostById(postId)
        return true
    }

    private fun isSupportedPlatform(url: String): Boolean {
        if (url.isEmpty()) return false
        val slug = ProviderUrls.detectSlug(url)
        // Only the "instagram" and "x" slugs qualify.
        return slug == "instagram" || slug == "x"
    }

    // A normalized parseIntent wins. Otherwise a decodable local track gives "NONE", a collection
    // link gives "CLASSIFY", a parseable title gives "NONE", and anything else gives "FULL".
    fun classifyCapture(post: CapturePostEntity): String =
        post.parseIntent?.let { CaptureRouting.normalizeMode(it) }
            ?: if (CaptureMapper.decodeTrackPayload(post.localTrackJson) != null) {
                "NONE"
            } else if (isSearchablePermalink(post)) {
                "CLASSIFY"
            } else if (hasPermalink(post)) {
                "NONE"
            } else {
                "FULL"
            }

    private fun hasPermalink(post: CapturePostEntity): Boolean {
        val raw = post.rawText?.trim().orEmpty()
        // Prefers trimmed rawText and falls back to sourceUrl only when the text is blank.
        val text = raw.ifEmpty { post.sourceUrl?.trim().orEmpty() }
        return TrackTitleParser.parse(text) != null
    }

    private fun isSearchablePermalink(post: CapturePostEntity): Boolean {
        val candidates =
            listOf(post.sourceUrl, post.rawText)
                .mapNotNull { it?.trim() }
                .filter { it.isNotEmpty() }
        if (candidates.isEmpty()) return false
        // A candidate matches if it is a collection link itself or contains one among its
        // extracted URLs.
        return candidates.any { text ->
            MusicPermalinkParser.isCollectionLink(text) ||
                MusicPermalinkParser.extractUrls(text).any {
                    MusicPermalinkParser.isCollectionLink(it)
                }
        }
    }

    companion object {
        /**
         * Supplies the default nowMs as epoch milliseconds from the system clock.
         */
        @OptIn(ExperimentalTime::class)
        private fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()
    }
}

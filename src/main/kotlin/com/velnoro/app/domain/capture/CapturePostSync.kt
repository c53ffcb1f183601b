package com.velnoro.app.domain.capture

import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.logging.Logger2
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs passes over [CapturePostDao] for posts that need a device read, asks
 * [CaptureParseGateway.parseCapture] to resolve each one, and reports failures
 * through [Logger2]. Overlapping passes are serialized by [syncMutex], posts
 * already handled for the same parse `updatedAtMs` are skipped, and failures
 * get capped exponential backoff (30 s base, 15 min cap). The only state kept
 * is the per-post bookkeeping in the maps below.
 */
class CapturePostSync(
    private val postDao: CapturePostDao,
    private val parseDao: CapturePostParseDao,
    private val uploader: CaptureParseGateway,
    private val errorReporter: Logger2,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    private val syncMutex = Mutex()
    // Not thread-safe; the three maps are read and written only inside syncMutex, which covers the
    // whole pass.
    private val lastUpdatedAtByPost = mutableMapOf<String, Long>()
    private val failureCounts = mutableMapOf<String, Int>()
    private val retryAtMsByPost = mutableMapOf<String, Long>()

    private companion object {
        private const val BASE_BACKOFF_MS = 30_000L
        private const val MAX_BACKOFF_MS = 15 * 60_000L
        private const val MAX_BACKOFF_EXPONENT = 10

        private fun delayForAttempt(attempt: Int): Long {
            // Attempt 1 waits 30 s, attempt 2 60 s, attempt 5 480 s, and attempt 6 would be 960 s,
            // so it is capped at 900 s. The exponent cap keeps the shift from overflowing.
            val exponent = (attempt - 1).coerceIn(0, MAX_BACKOFF_EXPONENT)
            return (BASE_BACKOFF_MS shl exponent).coerceAtMost(MAX_BACKOFF_MS)
        }
    }

    /** Fire-and-forget wrapper for non-suspending callers. No-op if a pass is already running. */
    fun launchSync() {
        // Only skips the launch. A pass that takes the lock after this check still runs, after
        // waiting on the mutex.
        if (syncMutex.isLocked) return
        scope.launch { syncPendingPosts() }
    }

    /**
     * Runs one pass over all posts. Returns the number of
     * posts successfully resolved this pass.
     */
    suspend fun syncPendingPosts(): Int = syncMutex.withLock {
        var resolved = 0
        postDao.getAll().forEach { post ->
            val parse = parseDao.getByPostId(post.id)
            if (!CaptureClassifier.needsDeviceRead(post, parse)) return@forEach
            // Posts without a parse share the key 0L, so once resolved they are skipped until a
            // parse row with another updatedAtMs appears.
            val updatedAtMs = parse?.updatedAtMs ?: 0L
            if (lastUpdatedAtByPost[post.id] == updatedAtMs) return@forEach
            // Posts with no recorded failure have no retry time, so they always pass this check.
            if (clock() < (retryAtMsByPost[post.id] ?: 0L)) return@forEach
            uploader.parseCapture(post.id)
                .onSuccess {
                    // Only a success records updatedAtMs; a failed post is retried once its
                    // backoff ends.
                    lastUpdatedAtByPost[post.id] = updatedAtMs
                    // Clearing the count means the next failure starts again at the 30 s base.
                    failureCounts.remove(post.id)
                    retryAtMsByPost.remove(post.id)
                    resolved++
                }
                .onFailure { error ->
                    val attempt = (failureCounts[post.id] ?: 0) + 1
                    failureCounts[post.id] = attempt
                    retryAtMsByPost[post.id] = clock() + delayForAttempt(attempt)
                    errorReporter.error(error) {
                        "Device read of ${post.id} failed ($attempt): ${error.message}"
                    }
                }
        }
        resolved
    }
}

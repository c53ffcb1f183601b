/*
 * Buffers merge submissions under a mutex and hands them to the submitter when the buffer reaches
 * the batch size, or when a timer started by the first buffered submission fires. submit, the
 * timer and drain all end in flush. flush takes and clears the buffer under the lock, then sends
 * it outside the lock in chunks. A failed chunk is logged and dropped.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.logging.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Buffers merge submissions and sends them to the match cache in batches of [SyncMergeBatchConfig.batchSize],
 * or after [SyncMergeBatchConfig.flushInterval] from the first buffered one, whichever comes first.
 */
internal class BufferedSyncMergeReporter(
    private val submitter: MatchSubmitter,
    private val scope: CoroutineScope,
    private val config: SyncMergeBatchConfig,
    private val logger: Logger2,
) : MergeSink {
    private val mutex = Mutex()
    private val pending = mutableListOf<MergeSubmission>()
    private var timer: Job? = null

    override suspend fun submit(submission: MergeSubmission) {
        val full = mutex.withLock {
            pending += submission
            // Started only when no timer is pending, so the interval counts from the first
            // submission after a flush.
            if (timer == null) timer = scope.launch { delay(config.flushInterval); flush() }
            pending.size >= config.batchSize
        }
        // Called after the lock is released, because Mutex is not reentrant.
        if (full) flush()
    }

    override suspend fun flush() {
        val batch = mutex.withLock {
            // Skips cancelling when flush runs inside the timer's own coroutine, which would
            // otherwise cancel itself before sending.
            timer?.takeIf { it != kotlin.coroutines.coroutineContext[Job] }?.cancel()
            timer = null
            pending.toList().also { pending.clear() }
        }
        batch.chunked(config.batchSize).forEach { chunk ->
            runCatching { submitter.submitMerges(chunk) }
                .onFailure { logger.warn(TAG) { "Merge batch of ${chunk.size} not sent: ${it.message}" } }
        }
    }

    override suspend fun drain() = flush()

    private companion object {
        const val TAG = "BufferedSyncMergeReporter"
    }
}

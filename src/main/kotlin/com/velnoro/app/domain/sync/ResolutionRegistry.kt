package com.velnoro.app.domain.sync

import com.velnoro.p3.domain.sync.merge.MergePreviewSummary
import com.velnoro.p3.domain.sync.merge.PlaylistMergePreview
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds one [CompletableDeferred] per pending [resolve] call, keyed by a caller-supplied
 * identifier; [complete] resolves the matching deferred.
 */
open class ResolutionRegistry {

    private val mutex = Mutex()
    private val deferredByKey = ConcurrentHashMap<Long, CompletableDeferred<MergeDecision>>()

    /** Suspends until [complete] is called for [key], then returns its [MergeDecision]. */
    open suspend fun resolve(key: Long, previews: List<PlaylistMergePreview>, summary: MergePreviewSummary): MergeDecision {
        val deferred = CompletableDeferred<MergeDecision>()
        mutex.withLock {
            // Registered under the lock, and before await, so complete can find it while the
            // caller waits.
            deferredByKey[key] = deferred
        }
        try {
            return deferred.await()
        } finally {
            // Runs on cancellation too, so an abandoned key leaves no deferred behind.
            mutex.withLock {
                deferredByKey.remove(key)
            }
        }
    }

    fun complete(key: Long, decision: MergeDecision) {
        // Keys with no pending resolve are ignored.
        deferredByKey[key]?.complete(decision)
    }
}

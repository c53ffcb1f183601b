package com.velnoro.platform.bandcampdownloads

import com.velnoro.platform.bandcampdownloads.BandcampDownloadWorker.ActiveDownload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

// Runs [body] in a lazily started job registered as the worker's active download;
// afterwards reports whether [key] is absent from activeKeys.
private class LaunchDownloadJobLambda(
    private val key: String,
    private val worker: BandcampDownloadWorker,
    private val body: suspend (ActiveDownload) -> Unit,
) {
    suspend fun runSuspend(scope: CoroutineScope): Boolean {
        val ref = kotlin.jvm.internal.Ref.ObjectRef<ActiveDownload>()
        // A LAZY start lets ActiveDownload wrap the job and be registered before the body can run.
        val job = scope.launch(start = CoroutineStart.LAZY) { RunJobBodyLambda(body, ref).runSuspend(this) }
        val active = ActiveDownload(key, job)
        ref.element = active
        worker.setActive(active)
        // If the key is already in activeKeys, the job is cancelled before start, so the body
        // never runs.
        if (key in worker.activeKeys) job.cancel()
        try {
            job.start()
            job.join()
        } finally {
            // This runs even when join is cancelled, so the active slot is always cleared.
            worker.setActive(null)
        }
        return key !in worker.activeKeys
    }
}

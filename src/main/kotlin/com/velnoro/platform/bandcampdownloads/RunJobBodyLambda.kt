/*
 * Runs the body with the active download read from a shared reference when the job starts.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.platform.bandcampdownloads.BandcampDownloadWorker.ActiveDownload

// scope.launch(start = LAZY) body lambda
internal class RunJobBodyLambda(
    private val body: suspend (ActiveDownload) -> Unit,
    private val ref: kotlin.jvm.internal.Ref.ObjectRef<ActiveDownload>,
) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        // An unset reference throws instead of reaching body.
        body(ref.element ?: throw UninitializedPropertyAccessException("lateinit property  has not been initialized"))
    }
}

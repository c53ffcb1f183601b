/*
 * Closes the given buffered sink when run, ignoring the scope.
 */
package com.velnoro.platform.bandcampdownloads

private class ReleaseResourceLambda(private val sink: BufferedSink) {
    suspend fun runSuspend(scope: kotlinx.coroutines.CoroutineScope) {
        sink.close()
    }
}

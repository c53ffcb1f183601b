@file:JvmName("CoroutineFinally")

package com.velnoro.app.domain.sync

/**
 * `try/finally` for a suspending body with a non-suspending cleanup.
 *
 * [block] runs first and its outcome (including cancellation and any other failure) is captured;
 * [cleanup] always runs afterward; then the captured failure, if any, is rethrown. If both [block]
 * and [cleanup] fail, the body's exception wins — the same precedence a plain `try/finally` would
 * have — and the [cleanup] failure is dropped so it can't mask the body's exception. If only
 * [cleanup] fails, its exception is thrown.
 */
suspend fun runWithFinally(
    block: suspend () -> Unit,
    cleanup: () -> Unit,
) {
    // runCatching also catches CancellationException, so cleanup still runs when the body is
    // cancelled.
    val primary = runCatching { block() }
    // Cleanup does not suspend, so it completes even in an already-cancelled coroutine.
    val secondary = runCatching { cleanup() }
    when {
        // Body succeeded: surface any cleanup failure.
        primary.isSuccess -> secondary.onFailure { throw it }
        // Body failed: surface the body's exception (e.g. CancellationException); swallow the
        // cleanup failure so it can't mask it.
        else -> primary.onFailure { throw it }
    }
}

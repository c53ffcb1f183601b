package com.velnoro.data.sync

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Runs [block] on [dispatcher] only when [gate] returns true. */
class GatedDispatch(
    private val dispatcher: CoroutineDispatcher,
    private val gate: CollectionMutationRecorder,
) {
    /**
     * Returns without switching dispatcher when shouldSkipCapture() is false; block does not run
     * then.
     */
    suspend fun runWhenAllowed(block: suspend () -> Unit) {
        if (!gate.shouldSkipCapture()) return
        withContext(dispatcher) { block() }
    }
}

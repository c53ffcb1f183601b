package com.velnoro.domain.sync.collection

/** Runs [block] and returns its result. */
internal class ScopedSyncLambda internal constructor(
    private val block: suspend () -> Boolean,
) {
    /**
     * Each call runs the block again; the result is not cached.
     */
    suspend fun runSuspend(): Boolean = block()
}

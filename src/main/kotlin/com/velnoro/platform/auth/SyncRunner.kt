package com.velnoro.platform.auth

/** Runs blocks under a single shared lock. */
internal object SyncRunner {
    /**
     * All callers share this one lock, so no two blocks ever run concurrently.
     */
    private val lock = Any()
    fun <T> runSynchronized(block: () -> T): T = synchronized(lock) { block() }
}

package com.velnoro.platform.auth

/** One lock for the in-memory auth stores. */
internal object AuthSync {
    fun <T> runSynchronized(block: () -> T): T = synchronized(this) { block() }
}

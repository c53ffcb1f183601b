package com.velnoro.platform.spotify.api

/**
 * Wraps a suspending block and runs it when invoked.
 */
internal class SuspendBlock(private val block: suspend () -> Any?) {
    /**
     * Runs the block again on every call and returns its result.
     */
    suspend operator fun invoke(): Any? = block()
}

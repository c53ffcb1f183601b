/*
 * Runs a suspend block directly when bypassRateLimit is set, otherwise through the platform
 * context's throttle.
 */
package com.velnoro.p3.platform.tidal.api

internal class ScopedRun(
    private val bypassRateLimit: Boolean,
    private val block: suspend () -> Any?,
    private val api: TidalApi,
) {
    suspend fun runWith(): Any? {
        if (bypassRateLimit) return block()
        return api.platformContext.throttle(block)
    }
}

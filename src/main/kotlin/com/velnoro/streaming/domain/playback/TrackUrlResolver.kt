package com.velnoro.streaming.domain.playback

/**
 * Resolves a canonical media URI to a platform-specific streaming URL.
 */
interface TrackUrlResolver {
    /**
     * Nullable result lets callers handle an unresolvable source without an exception.
     */
    suspend fun resolveUrl(sourceId: String): String?
}

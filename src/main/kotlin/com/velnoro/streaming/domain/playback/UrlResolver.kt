package com.velnoro.streaming.domain.playback

/**
 * Resolves a canonical media URI to a platform-specific streaming URL.
 */
interface UrlResolver {
    /**
     * Like TrackUrlResolver, but keyed by a URL rather than a source id.
     */
    suspend fun resolveUrl(url: String): String?
}

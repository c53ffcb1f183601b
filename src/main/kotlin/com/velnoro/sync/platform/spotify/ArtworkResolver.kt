package com.velnoro.sync.platform.spotify

/**
 * Resolves a public artwork URL for a Spotify track without requiring user OAuth.
 */
interface ArtworkResolver {
    /**
     * Separates permanent misses from transient failures that are worth retrying.
     */
    suspend fun resolveArtwork(uri: String): OEmbedResult
}

package com.velnoro.p3.domain.playback.stream

/**
 * Provider of a short-preview URL for a track, used by the resolver for
 * Apple Music candidates.
 */
interface TrackUrlSource {

    /**
     * Returns the preview URL for [trackId], or null when none is found.
     */
    suspend fun fetchPreviewUrl(trackId: String): String?
}

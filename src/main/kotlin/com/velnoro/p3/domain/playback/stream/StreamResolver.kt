package com.velnoro.p3.domain.playback.stream

import com.velnoro.streaming.domain.playback.PlaybackCandidate

/**
 * Resolves a [PlaybackCandidate] into a concrete [StreamSource], reported as
 * a [ResolveResult].
 */
interface StreamResolver {

    /**
     * Returns true if this resolver knows how to turn [candidate] into a
     * playable [StreamSource].
     */
    fun canResolve(candidate: PlaybackCandidate): Boolean

    /** Resolves [candidate]; returns [ResolveResult.Unavailable] on failure. */
    suspend fun resolve(candidate: PlaybackCandidate): ResolveResult
}

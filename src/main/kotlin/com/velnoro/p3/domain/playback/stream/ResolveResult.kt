package com.velnoro.p3.domain.playback.stream

/**
 * Outcome of a [StreamResolver.resolve] call.
 */
sealed interface ResolveResult {

    /** A stream is ready to play now. */
    data class Ready(val stream: StreamSource) : ResolveResult

    /** No stream could be resolved. Carries the human-readable reason. */
    data class Unavailable(val reason: String) : ResolveResult
}

/*
 * Models a platform search's phases as a sealed set; Searching, WaitingForPeer and Ready each
 * carry the platforms completed so far.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.djlibrary.domain.core.SourceType

sealed interface SearchState {
    data object Idle : SearchState
    data class Searching(val wantedPlatforms: Set<SourceType>, val completedPlatforms: Set<SourceType>) : SearchState
    /**
     * Defaults to empty, so it can start with nothing completed.
     */
    data class WaitingForPeer(val completedPlatforms: Set<SourceType> = emptySet()) : SearchState
    data class Ready(val candidates: List<CapturePlatformSearchCandidate>, val completedPlatforms: Set<SourceType>) : SearchState
    data object TimedOut : SearchState
    data object NoProviders : SearchState
}

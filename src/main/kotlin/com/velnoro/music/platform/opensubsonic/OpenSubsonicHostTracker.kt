package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.streaming.domain.playback.PlaybackState
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Tracks which OpenSubsonic server hosts are currently considered unreachable.
 *
 * A host is added here when:
 * - Its sync state is a [SyncEvent.Failed] that is not unclassified (a [SyncEvent.Failed.Generic] without error code; see [syncStates]), or
 * - The playback state reports it as the unreachable server (see [playbackState]).
 *
 * A host reported by playback is removed once its sync turns [SyncEvent.Loaded], or once the current track's
 * source from it is neither loading nor in error.
 *
 * The set is held in memory only. While [enabled] is false, [hosts] is empty.
 */
class OpenSubsonicHostTracker(
    syncStates: StateFlow<Map<Source, SyncEvent>>,
    playbackState: StateFlow<PlaybackState>,
    // While false, no hosts are reported.
    enabled: StateFlow<Boolean>,
    scope: CoroutineScope,
) {
    /**
     * Holds only hosts reported by playback. Sync-failed hosts are recomputed in the combine, so
     * they drop out by themselves when the sync state changes.
     */
    private val mutableHosts = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Offline hosts to suppress: hosts reported by playback plus hosts whose sync failed. Empty while tracking
     * is disabled.
     */
    val hosts: StateFlow<Set<String>> = combine(enabled, syncStates, mutableHosts) { enabled, states, hosts ->
        if (enabled) collectHosts(states) + hosts else emptySet()
    }.stateIn(scope, SharingStarted.Eagerly, emptySet())

    init {
        // Clear a host once its sync becomes Loaded, compared with the previously seen sync states.
        scope.launch {
            // Starts empty, so a source already Loaded in the first emission counts as recovered
            // and its host is cleared.
            var previous = emptyMap<Source, SyncEvent>()
            // Only a change into Loaded clears a host. A host re-marked by playback while its sync
            // stays Loaded remains marked.
            syncStates.collect { element ->
                val recovered = element
                    .filter { (source, event) ->
                        source is Source.OpenSubsonic && event is SyncEvent.Completed && previous[source] !is SyncEvent.Completed
                    }
                    .keys
                    .mapNotNull { (it as? Source.OpenSubsonic)?.host }
                    .toSet()
                if (recovered.isNotEmpty()) mutableHosts.update { it - recovered }
                previous = element
            }
        }

        // Within one state the mark runs before the clear. If the reported server is also the
        // current, settled source, the clear wins.
        scope.launch {
            playbackState.collect { state ->
            // Mark the server reported as unreachable by playback.
            state.unreachableServer?.let { server ->
                mutableHosts.update { it + server }
            }

            // Clear the host of the current OpenSubsonic source once it is neither loading nor in error.
            val currentHost = (state.currentSource?.source as? Source.OpenSubsonic)?.host
            // A source still loading or in error keeps its host marked.
            if (currentHost != null && !state.isLoading && state.error == null) {
                mutableHosts.update { it - currentHost }
            }
            }
        }
    }

    /**
     * Hosts of OpenSubsonic sources whose sync state is [SyncEvent.Failed] but not unclassified
     * (a [SyncEvent.Failed.Generic] without error code).
     */
    private fun collectHosts(states: Map<Source, SyncEvent>) =
        // Only OpenSubsonic sources carry a host.
        states.filterValues { it is SyncEvent.Failed && !(it is SyncEvent.Failed.Generic && it.errorCode == null) }
            .keys
            .filterIsInstance<Source.OpenSubsonic>()
            .map { it.host }
            .toSet()
}

package com.velnoro.playlistsync.domain.combine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/** Runs a refresh on each emitted value and logs its failures, then combines tracks.
 * A [kotlinx.coroutines.CancellationException] is rethrown instead of logged. */
internal class RefreshFailureCollector(private val combiner: CrossSourceCombiner) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = refreshAndLog(value)

    private suspend fun refreshAndLog(@Suppress("UNUSED_PARAMETER") flag: Boolean) {
        runCatching { combiner.observeRankedTags() }.onFailure { err ->
            if (err is CancellationException) throw err
            combiner.fileAccess.log("CombineTrackMatching") { messageOf(err) }
        }
        // Runs even after a logged refresh failure; its own exceptions are not caught.
        combiner.combineTracks()
    }

    private fun messageOf(e: Throwable): String = "refresh failed: ${e.message}"

}

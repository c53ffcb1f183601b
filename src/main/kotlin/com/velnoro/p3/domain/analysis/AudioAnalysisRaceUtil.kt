package com.velnoro.p3.domain.analysis

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

object AudioAnalysisRaceUtil {
    /**
     * Waits until [state] is zero, then races [race] against [state] becoming
     * positive. If [race] finishes first, its result is returned (or its failure
     * rethrown). If [state] becomes positive first, both are cancelled, [onIdle]
     * is run and the whole process starts over.
     */
    suspend fun <T> awaitIdleThenRace(
        state: StateFlow<Int>,
        onIdle: () -> Unit,
        race: suspend () -> T
    ): T {
        while (true) {
            // Returns at once if state is already zero.
            state.first { it == 0 }
            val result = coroutineScope {
                val deferred = async { race() }
                // Completes as soon as state turns positive, which abandons this round of the race.
                val latch = async { state.first { it > 0 } }
                // A null result means the latch won the race.
                val result = select<Result<T>?> {
                    deferred.onAwait { Result.success(it) }
                    latch.onAwait { null }
                }
                // coroutineScope waits for all its children, so the loser must be cancelled before it
                // can return.
                latch.cancel()
                deferred.cancel()
                result
            }
            if (result != null) return result.getOrThrow()
            onIdle()
        }
    }
}

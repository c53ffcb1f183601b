/*
 * Keeps one connectivity flag in a StateFlow, overwritten by each value from the change flow and
 * by each refresh check; the latest write wins.
 */
package com.velnoro.p3.platform.connectivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/** Tracks connectivity: updated from [changes], or overridden by [refresh]. */
class ConnectivityState(
    private val changes: Flow<Boolean>,
    private val checkNow: suspend () -> Boolean,
    scope: CoroutineScope,
) {
    /**
     * Starts true, so readers see connected until a change or refresh arrives.
     */
    private val mutableState = MutableStateFlow(true)
    val state: StateFlow<Boolean> = mutableState.asStateFlow()

    init {
        scope.launch { changes.collect { mutableState.value = it } }
    }

    suspend fun refresh(): Boolean {
        val result = checkNow()
        // A later value from changes can still overwrite this result.
        mutableState.value = result
        return result
    }
}

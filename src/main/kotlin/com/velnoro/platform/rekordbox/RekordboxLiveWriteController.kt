/*
 * Exposes live-write UI state as an observable StateFlow, alongside suspending start and stop
 * calls and both suspending and plain enable toggles.
 */
package com.velnoro.platform.rekordbox

import kotlinx.coroutines.flow.StateFlow

interface RekordboxLiveWriteController {
    val state: StateFlow<RekordboxLiveWriteUiState>

    suspend fun start()

    suspend fun stop()

    suspend fun setEnabledSuspending(enabled: Boolean)

    fun setEnabled(enabled: Boolean)
}

/*
 * Copies a flag and message pair into the UI state, where the flag sets visibility.
 */
package com.velnoro.platform.rekordbox.live

import kotlinx.coroutines.flow.update

internal fun RekordboxLiveSync2.updateState(state: Pair<Boolean, String>) {
    val (enabled, statusMessage) = state
    mutableUiState.update {
        it.copy(
            visible = enabled,
            statusMessage = statusMessage,
        )
    }
}

/*
 * Holds one readiness flag, false at first, written by setReady and observed through ready.
 */
package com.velnoro.platform.rekordbox

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RekordboxAvailability {
    private val mutableReady = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = mutableReady.asStateFlow()

    fun setReady(isReady: Boolean) {
        // Setting an unchanged value emits nothing new.
        mutableReady.value = isReady
    }
}

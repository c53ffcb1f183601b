/*
 * Raises the shared flag on true input; false leaves the current value untouched, never clearing
 * it.
 */
package com.velnoro.domain.sync.live

import kotlinx.coroutines.flow.MutableStateFlow

internal class SyncFlagUpdater(private val state: MutableStateFlow<Boolean>) {
    suspend fun applyFlag(flag: Boolean) {
        if (flag) {
            state.value = true
        }
    }
}

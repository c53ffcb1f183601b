/*
 * Declares a store exposing each named flag as a boolean state flow given a default, plus a
 * staleness flow and a suspending refresh.
 */
package com.velnoro.app.platform.features

import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

interface DemoFlagStore {
    val isStale: StateFlow<Boolean>

    fun flagFlow(
        flag: String,
        default: Boolean,
    ): StateFlow<Boolean>

    /**
     * Must be called from a coroutine.
     */
    suspend fun refresh()

    companion object {
        // Fixed 24-hour duration shared by every implementation.
        val staleThreshold: Duration = 24.toDuration(DurationUnit.HOURS)
    }
}

package com.velnoro.app.platform.features

import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

interface DemoFlagStore {
    fun observeFlag(): StateFlow<Boolean>

    fun setFlag(
        flag: String,
        enabled: Boolean,
    ): StateFlow<Boolean>

    suspend fun clearOverrides()

    companion object {
        // Fixed 24-hour duration shared by every implementation.
        val ttl: Duration = 24.toDuration(DurationUnit.HOURS)
    }
}

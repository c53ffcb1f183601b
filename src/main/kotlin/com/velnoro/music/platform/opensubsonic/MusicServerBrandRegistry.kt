/*
 * Holds the latest source-id-to-brand map as a state flow that observers can collect, and gives a
 * direct lookup by source id. publish replaces the whole map at once.
 */
package com.velnoro.music.platform.opensubsonic

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MusicServerBrandRegistry {
    private val brandsState = MutableStateFlow<Map<Long, MusicServerBrand>>(emptyMap())
    val brands: StateFlow<Map<Long, MusicServerBrand>> = brandsState.asStateFlow()

    fun brandForSource(sourceId: Long): MusicServerBrand? = brandsState.value[sourceId]

    internal fun publish(map: Map<Long, MusicServerBrand>) {
        brandsState.value = map
    }
}

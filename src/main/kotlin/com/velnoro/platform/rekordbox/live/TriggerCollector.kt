/*
 * Forwards one Unit to the wrapped collector for each Boolean, discarding the value.
 */
package com.velnoro.platform.rekordbox.live

import kotlinx.coroutines.flow.FlowCollector

internal class TriggerCollector(
    private val collector: FlowCollector<Unit>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        collector.emit(Unit)
    }
}

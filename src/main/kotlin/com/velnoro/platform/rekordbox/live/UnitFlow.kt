package com.velnoro.platform.rekordbox.live

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Re-emits every value of [source] as [Unit]. */
internal class UnitFlow(
    private val source: Flow<Boolean>,
) : Flow<Unit> {
    /**
     * Every Boolean, true or false alike, becomes one Unit; repeated values are not dropped.
     */
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(TriggerCollector(collector))
    }
}

package com.velnoro.domain.sync.live

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/**
 * A read-only [StateFlow] view of [raw] with [mask] applied while Live Mode has any types or file
 * sources; otherwise the raw value passes through unchanged.
 *
 * [value] computes the masked snapshot on read, while [collect] recomputes on every change to
 * [raw], [liveMode] or [liveRunSourceIds].
 */
class LiveMaskedFlow<T>(
    private val raw: StateFlow<T>,
    private val liveMode: StateFlow<LiveMode>,
    private val liveRunSourceIds: StateFlow<Set<Long>>,
    private val mask: (T, LiveMode, Set<Long>) -> T,
) : StateFlow<T> {

    /**
     * Runs mask on the reading thread at every read; nothing is cached.
     */
    override val value: T
        get() = masked(raw.value, liveMode.value, liveRunSourceIds.value)

    override val replayCache: List<T>
        get() = listOf(value)

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        // StateFlows always hold a value, so combine emits at once. Masked results equal to the
        // last one are dropped.
        combine(raw, liveMode, liveRunSourceIds, ::masked)
            .distinctUntilChanged()
            .flowOn(Dispatchers.Default)
            .collect(collector)
        // Combined StateFlows never complete, so this only satisfies the Nothing return type.
        awaitCancellation()
    }

    private fun masked(v: T, m: LiveMode, ids: Set<Long>): T =
        if (m.types.isEmpty() && m.fileSourceIds.isEmpty()) v else mask(v, m, ids)
}

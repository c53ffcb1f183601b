package com.velnoro.domain.sync.live

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * A [StateFlow] derived from three others: its value is [transform] of their current values, and
 * collectors get a new value whenever one of them changes.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
internal class CombinedStateFlow<A, B, C, R>(
    private val first: StateFlow<A>,
    private val second: StateFlow<B>,
    private val third: StateFlow<C>,
    private val transform: (A, B, C) -> R,
) : StateFlow<R> {
    override val value: R
        get() = transform(first.value, second.value, third.value)

    override val replayCache: List<R>
        get() = listOf(value)

    override suspend fun collect(collector: FlowCollector<R>): Nothing {
        combine(first, second, third) { a, b, c -> transform(a, b, c) }
            .distinctUntilChanged()
            .collect(collector)
        awaitCancellation()
    }
}

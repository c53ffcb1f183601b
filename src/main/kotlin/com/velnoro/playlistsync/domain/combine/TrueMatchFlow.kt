package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Decorates [flow] with a filter that only emits true values. */
internal class TrueMatchFlow( private val flow: Flow<Boolean>) : Flow<Boolean>  {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new collection of the wrapped flow.
        flow.collect(TrueOnlyFlowCollector(collector))
    }
}

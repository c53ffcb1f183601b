package com.velnoro.playlistsync.domain.combine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes through only the true values of [flow]. */
internal class MappedMatchFlow(private val flow: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new collection of the wrapped flow.
        flow.collect(TrueOnlyCollector(collector))
    }

}

/*
 * Receives flat SourceInfo lists and emits them grouped into SourceGroupInfo lists by
 * TrackSourceGrouper, one grouped list for each upstream emission.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.djlibrary.domain.core.TrackSourceGrouper
import kotlinx.coroutines.flow.FlowCollector
import com.velnoro.djlibrary.domain.core.SourceGroupInfo

class ObserveUserFacingInstancesCollector(
    private val collector: FlowCollector<List<SourceGroupInfo>>,
) : FlowCollector<List<SourceInfo>> {
    override suspend fun emit(value: List<SourceInfo>) {
        collector.emit(TrackSourceGrouper.groupSources(value))
    }
}

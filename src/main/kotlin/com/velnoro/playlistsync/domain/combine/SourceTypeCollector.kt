/*
 * Keeps the last known type of each source id in a shared reference and, on later emissions,
 * purges sources whose ids vanished before collecting not-connected sources and storing the new
 * map.
 */
package com.velnoro.playlistsync.domain.combine

import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.djlibrary.domain.core.SourceType

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

internal class SourceTypeCollector(
    private val sourceTypes: Ref.ObjectRef<Map<Long, SourceType>?>,
    private val combiner: TrackMatchCombiner
) : FlowCollector<List<SourceInfo>> {
    override suspend fun emit(value: List<SourceInfo>) {
        collectTypes(value)
    }

    private suspend fun collectTypes(value: List<SourceInfo>) {
        // If an id repeats, the type of the last entry wins.
        val nextTypes = value.associate { info -> info.source.id to info.source.type }
        val current = sourceTypes.element
        // The first emission only records the known sources.
        if (current == null) {
            sourceTypes.element = nextTypes
            return
        }
        // For example, stored ids 1 and 2 followed by a list holding only id 2 purges source 1.
        val removed = current.keys - nextTypes.keys
        for (id in removed) {
            val type = current.getValue(id)
            combiner.purgeSource(id, type)
        }
        combiner.collectNotConnectedSources()
        sourceTypes.element = nextTypes
    }
}

/*
 * Maps each list of entangled tracks to triples of track id, playlist positions and reference
 * keys, emitting one mapped list per source list.
 */
package com.velnoro.domain.sharedplaylist

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackTripleFlow(
    private val source: Flow<List<EntangledTrack>>,
) : Flow<List<Triple<Long, List<PlaylistPosition>, List<String>>>> {
    override suspend fun collect(
        collector: FlowCollector<List<Triple<Long, List<PlaylistPosition>, List<String>>>>,
    ) {
        source.collect { rows ->
            collector.emit(
                rows.map { entangled ->
                    Triple(
                        entangled.trackId,
                        entangled.playlistPositions,
                        SharedTrackMapper.collectRefs(entangled).map { SharedTrackMapper.refKey(it) },
                    )
                },
            )
        }
    }
}

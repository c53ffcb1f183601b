/*
 * Wraps a downstream collector of EntangledTrack values and passes each emitted value to it
 * unchanged, within the same suspending call.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.EntangledTrack
import kotlinx.coroutines.flow.FlowCollector

private class TrackEmitCollector<T>(
    private val downstream: FlowCollector<EntangledTrack>
) : FlowCollector<EntangledTrack> {
    override suspend fun emit(value: EntangledTrack) {
        downstream.emit(value)
    }
}

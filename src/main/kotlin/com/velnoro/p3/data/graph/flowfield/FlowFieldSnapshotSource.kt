/*
 * Exposes flow-field snapshots as a Flow that collectors observe over time.
 */
package com.velnoro.p3.data.graph.flowfield

import com.velnoro.layout.domain.graph.flowfield.FlowFieldSnapshot

import kotlinx.coroutines.flow.Flow

public interface FlowFieldSnapshotSource {
    public fun observeSnapshots(): Flow<FlowFieldSnapshot>
}

/*
 * Exposes flow-field renderer data as a Flow, leaving emission timing to implementations.
 */
package com.velnoro.p3.data.graph.flowfield

import com.velnoro.layout.domain.graph.flowfield.FlowFieldRendererData

import kotlinx.coroutines.flow.Flow

/**
 * Emits flow-field renderer data.
 */
public interface FlowFieldRendererDataSource {
    public fun observeRendererData(): Flow<FlowFieldRendererData>
}

/*
 * A suspending contract for storing flow field artifacts and loading them back by a string cache
 * key, where load may return null.
 */
package com.velnoro.p3.data.graph.flowfield

import com.velnoro.layout.domain.graph.flowfield.FlowFieldArtifact

interface FlowFieldArtifactCache {
    suspend fun load(cacheKey: String): CachedFlowFieldArtifact?
    suspend fun store(artifact: FlowFieldArtifact, cacheKey: String)
}

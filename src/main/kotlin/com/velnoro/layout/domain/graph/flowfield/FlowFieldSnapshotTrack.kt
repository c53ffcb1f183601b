/*
 * Serializable data class wrapping one string id, so equality follows that id alone.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

@Serializable
data class FlowFieldSnapshotTrack(val id: String)

/*
 * Serializable data class pairing a track id with its display fields; only artwork may be null.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

@Serializable
data class FlowFieldTrackPresentation(
    val id: String,
    val title: String,
    val artists: List<String>,
    val artwork: String?,
    val listIds: List<String>,
)

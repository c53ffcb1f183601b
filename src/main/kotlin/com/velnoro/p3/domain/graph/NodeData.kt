/*
 * Serializable node record; absent size decodes as 1.0 and absent visible as true.
 */
package com.velnoro.p3.domain.graph

import kotlinx.serialization.Serializable

@Serializable
data class NodeData(
    val id: String,
    val label: String,
    val color: String,
    val group: String,
    val size: Double = 1.0,
    val visible: Boolean = true
)

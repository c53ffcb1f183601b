/*
 * Serializable value pairing an id with a name; data-class equality compares both fields.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

@Serializable
public data class FlowFieldListPresentation(
    val id: String,
    val name: String,
) {
    public companion object
}

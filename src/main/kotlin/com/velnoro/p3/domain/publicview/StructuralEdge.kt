/*
 * Serializable record pairing a parent id with a child id, both plain strings.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

@Serializable
public data class StructuralEdge(
    public val parentId: String,
    public val childId: String,
)

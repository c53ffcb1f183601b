/*
 * Serializable record holding a string id, double x and y values, and a StructuralKind.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

@Serializable
public data class StructuralNode(
    public val id: String,
    public val x: Double,
    public val y: Double,
    public val kind: StructuralKind,
)

package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/** A track placed by the layout: its id and its position. */
@Serializable
public data class PlacedNode(
    public val id: String,
    public val x: Double,
    public val y: Double,
)

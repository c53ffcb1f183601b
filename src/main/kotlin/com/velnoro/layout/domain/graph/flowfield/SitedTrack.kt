package com.velnoro.layout.domain.graph.flowfield

/** A track being placed: its position moves while overlaps are relaxed; [radius] is its anchor's. */
internal class SitedTrack(
    val id: String,
    var x: Double,
    var y: Double,
    val radius: Double,
)

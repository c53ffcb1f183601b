package com.velnoro.layout.domain.graph.flowfield

/**
 * Both coordinates are mutable in place.
 */
internal data class Vector(
    var x: Double,
    var y: Double,
)

package com.velnoro.layout.domain.graph.flowfield

/**
 * Private to this file, with both coordinates mutable in place.
 */
private data class Vector(
    var x: Double,
    var y: Double,
)

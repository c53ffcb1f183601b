package com.velnoro.layout.domain.graph.flowfield

/**
 * Round a coordinate to the nearest 1e-4 as floor(x * 10000 + 0.5) / 10000.
 */
internal fun Double.round4(): Double =
  kotlin.math.floor(this * 10_000.0 + 0.5) / 10_000.0

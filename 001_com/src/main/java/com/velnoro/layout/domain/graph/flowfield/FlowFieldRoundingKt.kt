package com.velnoro.layout.domain.graph.flowfield

/**
 * Round a coordinate to the nearest 1e-4 as floor(x * 10000 + 0.5) / 10000.
 */
internal fun round4(SCALAR: Double): Double =
  kotlin.math.floor(SCALAR * 10_000.0 + 0.5) / 10_000.0

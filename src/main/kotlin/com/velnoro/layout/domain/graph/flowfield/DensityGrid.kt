package com.velnoro.layout.domain.graph.flowfield

/**
 * A blurred scalar density field over a rectangular region.
 * Row-major: `values[y * width + x]`.
 */
data class DensityGrid(
    val width: Int,
    val height: Int,
    val bounds: FlowFieldBounds,
    /** World-unit span of one cell, horizontally and vertically (cells are square). */
    val cellSize: Double,
    val values: FloatArray,
    val max: Double,
)

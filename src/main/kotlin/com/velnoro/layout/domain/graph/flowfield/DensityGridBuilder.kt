package com.velnoro.layout.domain.graph.flowfield

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * An empty list yields zero-size bounds at the origin.
 */
fun List<Pair<Double, Double>>.boundsOf(): FlowFieldBounds {
    if (isEmpty()) return FlowFieldBounds(0.0, 0.0, 0.0, 0.0)
    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxX = Double.NEGATIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY
    for ((x, y) in this) {
        if (x < minX) minX = x
        if (y < minY) minY = y
        if (x > maxX) maxX = x
        if (y > maxY) maxY = y
    }
    return FlowFieldBounds(minX, minY, maxX, maxY)
}

/**
 * Rasterizes [points] into a [DensityGrid]: bilinear-splats each point's unit mass onto
 * the 4 nearest cells of a square grid padded around [bounds], then applies a
 * deterministic separable box blur, three passes (an approximation of a Gaussian blur)
 * sized from [FlowFieldLayoutParams.terrain]'s `kernelBandwidth` (see [blurRadius]).
 */
fun buildDensityGrid(
    points: List<FlowFieldPoint>,
    bounds: FlowFieldBounds,
    params: FlowFieldLayoutParams,
): DensityGrid {
    val resolution = maxOf(2, params.terrain.gridResolution)
    // Zero-size bounds, such as a single point or no points, fall back to span 1 so that cellSize
    // stays positive.
    val spanBefore = maxOf(bounds.width, bounds.height).takeIf { it != 0.0 } ?: 1.0
    val bandwidth = params.terrain.kernelBandwidth * spanBefore
    // Pads three bandwidths on each side so blurred mass near the edges stays inside the grid.
    // Example: span 10 with kernelBandwidth 0.05 gives bandwidth 0.5 and a padded span of 13.
    val paddedSpan = spanBefore + 6 * bandwidth
    val centerX = (bounds.minX + bounds.maxX) / 2.0
    val centerY = (bounds.minY + bounds.maxY) / 2.0
    val gridBounds = FlowFieldBounds(
        minX = centerX - paddedSpan / 2,
        minY = centerY - paddedSpan / 2,
        maxX = centerX + paddedSpan / 2,
        maxY = centerY + paddedSpan / 2,
    )
    // The grid is square even when the bounds are not, so cells are square.
    val cellSize = paddedSpan / resolution

    val cells = DoubleArray(resolution * resolution)
    for (point in points) {
        splatPoint(cells, resolution, gridBounds, cellSize, point.x, point.y)
    }

    // Converts the world-unit bandwidth into a sigma measured in cells.
    val blurRadiusCells = blurRadius(bandwidth / cellSize)
    blurGrid(cells, resolution, blurRadiusCells)

    // The maximum is taken from the double values before they are narrowed to float.
    var runningMax = 0.0
    val values = FloatArray(cells.size) { i ->
        cells[i].toFloat().also { if (cells[i] > runningMax) runningMax = cells[i] }
    }
    return DensityGrid(resolution, resolution, gridBounds, cellSize, values, runningMax)
}

private fun splatPoint(
    cells: DoubleArray,
    resolution: Int,
    bounds: FlowFieldBounds,
    cellSize: Double,
    worldX: Double,
    worldY: Double,
) {
    // The 0.5 offset puts cell centres at half-cell positions. A point exactly on a centre gives
    // all its weight to that cell.
    val gx = (worldX - bounds.minX) / cellSize - 0.5
    val gy = (worldY - bounds.minY) / cellSize - 0.5
    val x0 = floor(gx).toInt()
    val y0 = floor(gy).toInt()
    val tx = gx - x0
    val ty = gy - y0
    // The four weights sum to 1. Corners that fall outside the grid are dropped, losing that share
    // of the mass.
    addToCell(cells, resolution, x0, y0, (1 - tx) * (1 - ty))
    addToCell(cells, resolution, x0 + 1, y0, tx * (1 - ty))
    addToCell(cells, resolution, x0, y0 + 1, (1 - tx) * ty)
    addToCell(cells, resolution, x0 + 1, y0 + 1, tx * ty)
}

private fun addToCell(cells: DoubleArray, resolution: Int, cx: Int, cy: Int, weight: Double) {
    if (cx !in 0 until resolution || cy !in 0 until resolution) return
    cells[cy * resolution + cx] += weight
}

/**
 * Half-width (in cells) of a 1-D box kernel whose 3-pass convolution approximates a
 * Gaussian with standard deviation [sigmaCells].
 */
private fun blurRadius(sigmaCells: Double): Int {
    if (sigmaCells <= 0.0) return 0
    // A box of width w has variance (w²−1)/12, and three passes triple it. Solving for w gives
    // sqrt(4σ²+1). Example: σ=2 gives w≈4.12 and radius 2.
    val windowSize = sqrt(12.0 * sigmaCells * sigmaCells / 3.0 + 1.0)
    return max(0, ((windowSize - 1) / 2.0).roundToInt())
}

/** Three passes of a separable box blur (horizontal, vertical, horizontal, ...). */
private fun blurGrid(cells: DoubleArray, resolution: Int, radius: Int) {
    if (radius <= 0) return
    val scratch = DoubleArray(cells.size)
    // Each iteration blurs horizontally into scratch, then vertically back into cells, so the
    // result always ends in cells.
    repeat(3) {
        boxBlurPass(cells, scratch, resolution, radius, horizontal = true)
        boxBlurPass(scratch, cells, resolution, radius, horizontal = false)
    }
}

/**
 * One direction's worth of a sliding-window box blur — O(1) extra work per cell
 * regardless of [radius], by maintaining a running window sum, clamping at the grid's
 * edges.
 */
private fun boxBlurPass(
    src: DoubleArray,
    dst: DoubleArray,
    resolution: Int,
    radius: Int,
    horizontal: Boolean,
) {
    val windowSize = 2 * radius + 1
    val scale = 1.0 / windowSize
    for (lineIndex in 0 until resolution) {
        var acc = 0.0
        // Primes the window for i=0. Clamped indices repeat the edge cell, so out-of-range
        // positions count as the border value.
        for (offset in -radius..radius) {
            acc += src[cellIndex(horizontal, resolution, lineIndex, clampIndex(resolution, offset))]
        }
        for (i in 0 until resolution) {
            dst[cellIndex(horizontal, resolution, lineIndex, i)] = acc * scale
            val incoming = clampIndex(resolution, i + radius + 1)
            val outgoing = clampIndex(resolution, i - radius)
            // Slides the window by one cell, adding the entering cell and removing the leaving
            // one.
            acc += src[cellIndex(horizontal, resolution, lineIndex, incoming)] -
                src[cellIndex(horizontal, resolution, lineIndex, outgoing)]
        }
    }
}

private fun cellIndex(horizontal: Boolean, resolution: Int, lineIndex: Int, i: Int): Int =
    if (horizontal) lineIndex * resolution + i else i * resolution + lineIndex

private fun clampIndex(size: Int, index: Int): Int = index.coerceIn(0, size - 1)

/** Bilinear sample of this grid at world position ([worldX], [worldY]). */
fun DensityGrid.sample(worldX: Double, worldY: Double): Double {
    // Uses the same half-cell offset as splatPoint. Neighbours outside the grid read as 0.
    val gx = (worldX - bounds.minX) / cellSize - 0.5
    val gy = (worldY - bounds.minY) / cellSize - 0.5
    val x0 = floor(gx).toInt()
    val y0 = floor(gy).toInt()
    val tx = gx - x0
    val ty = gy - y0
    val v00 = valueAt(x0, y0)
    val v10 = valueAt(x0 + 1, y0)
    val v01 = valueAt(x0, y0 + 1)
    val v11 = valueAt(x0 + 1, y0 + 1)
    return v00 * (1 - tx) * (1 - ty) +
        v10 * tx * (1 - ty) +
        v01 * (1 - tx) * ty +
        v11 * tx * ty
}

/**
 * Central-difference gradient of this grid at world position ([worldX], [worldY]),
 * using one cell as the step.
 */
fun DensityGrid.gradient(worldX: Double, worldY: Double): Pair<Double, Double> {
    val h = cellSize
    // Near the edges, samples beyond the grid contribute zeros to the difference.
    val gx = (sample(worldX + h, worldY) - sample(worldX - h, worldY)) / (2 * h)
    val gy = (sample(worldX, worldY + h) - sample(worldX, worldY - h)) / (2 * h)
    return gx to gy
}

private fun DensityGrid.valueAt(x: Int, y: Int): Double =
    if (x !in 0 until width || y !in 0 until height) 0.0 else values[y * width + x].toDouble()

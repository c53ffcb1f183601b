/*
 * Moves points through a field that mixes three parts: the density gradient turned a quarter turn,
 * seeded value-noise curl, and an optional pull along the gradient. Noise is read at coordinates
 * divided by curlScale times the grid cell size. Each point's step comes from its budget and a
 * hash of its id, and results are rounded to 1e-4.
 */
package com.velnoro.layout.domain.graph.flowfield

import com.velnoro.layout.domain.graph.flowfield.FlowFieldHashes.fnv1aHash
import kotlin.math.floor
import kotlin.math.hypot

/**
 * Advects each point along a curl-noise flow field for `flow.steps` steps,
 * each step scaled from the point's drift budget.
 */
fun advectPoints(
  points: MutableList<FlowFieldPoint>,
  budgets: DoubleArray,
  densityGrid: DensityGrid,
  params: FlowFieldLayoutParams,
) {
  val flow = params.flow
  if (flow.steps <= 0 || points.isEmpty()) return
  val referenceMagnitude = medianMagnitude(densityGrid, points)
  val curlCell = flow.curlScale * densityGrid.cellSize
  for (index in points.indices) {
    val point = points[index]
    val budget = budgets[index]
    if (budget <= 0.0) continue
    // This gives a fraction in [0, 1) from the low 16 bits of the id hash. For example, 0x8000
    // gives 0.5, so only half the budget is spent over all steps.
    val decision = (fnv1aHash("${point.id}#flow") and 0xFFFF).toDouble() / 65536.0
    val stepSize = budget * decision / flow.steps
    if (stepSize <= 0.0) continue
    var x = point.x
    var y = point.y
    var remaining = flow.steps
    while (remaining > 0) {
      remaining--
      val magnitude = densityGrid.sample(x, y)
      val grad = densityGrid.gradient(x, y)
      // Turning (gx, gy) into (-gy, gx) moves the point along density contours, not across them.
      var dx = -grad.second
      var dy = grad.first
      val gradLength = hypot(dx, dy)
      if (gradLength > 1e-12) {
        dx /= gradLength
        dy /= gradLength
      } else {
        dx = 0.0
        dy = 0.0
      }
      // Noise counts for more where density is below the reference. At the reference with
      // curlStrength 1, the weight is 1/1.15, about 0.87, and the 0.15 keeps the divisor above
      // zero at zero density.
      val weight = flow.curlStrength / (magnitude / referenceMagnitude + 0.15)
      val cx = x / curlCell
      val cy = y / curlCell
      val g = noiseGradient(cx, cy, params.seed)
      dx += weight * g.first
      dy += weight * g.second
      if (flow.gravity != 0.0) {
        // Pull along the normalized density gradient
        val gravLength = hypot(grad.first, grad.second)
        if (gravLength > 1e-12) {
          dx += flow.gravity * grad.first / gravLength
          dy += flow.gravity * grad.second / gravLength
        }
      }
      val length = hypot(dx, dy)
      // If the combined direction is zero, this point stops early and keeps its last position.
      if (length < 1e-12) {
        break
      }
      x += dx / length * stepSize
      y += dy / length * stepSize
    }
    points[index] = point.copy(x = x.round4(), y = y.round4())
  }
}

private fun medianMagnitude(densityGrid: DensityGrid, points: List<FlowFieldPoint>): Double {
  val magnitudes = DoubleArray(points.size) { index ->
    densityGrid.sample(points[index].x, points[index].y)
  }
  magnitudes.sort()
  // Even counts take the upper median. A non-positive median falls back to the grid max and then
  // to 1, so the reference is never zero.
  val median = magnitudes[magnitudes.size / 2]
  return when {
    median > 0.0 -> median
    densityGrid.max != 0.0 -> densityGrid.max
    else -> 1.0
  }
}

private fun latticeNoise(ix: Int, iy: Int, seed: Int): Double {
  // Integer products wrap modulo 2^32, and the result maps to [0, 1).
  var hash = ix * 0x27D4EB2D xor (iy * 0x165667B1) xor ((seed + 1) * 0x9E3779B1.toInt())
  hash = hash xor (hash ushr 15)
  hash *= 0x2C1B3C6D
  hash = hash xor (hash ushr 12)
  hash *= 0x297A2D39
  hash = hash xor (hash ushr 15)
  return hash.toUInt().toDouble() / 4294967296.0
}

private fun valueNoise(x: Double, y: Double, seed: Int): Double {
  val ix = floor(x).toInt()
  val iy = floor(y).toInt()
  val fx = x - ix
  val fy = y - iy
  // The smoothstep 3t²−2t³ weights the bilinear blend of the four corner values.
  val smoothX = fx * fx * (3.0 - 2.0 * fx)
  val smoothY = fy * fy * (3.0 - 2.0 * fy)
  val n00 = latticeNoise(ix, iy, seed)
  val n10 = latticeNoise(ix + 1, iy, seed)
  val n01 = latticeNoise(ix, iy + 1, seed)
  val n11 = latticeNoise(ix + 1, iy + 1, seed)
  val nx0 = n00 * (1.0 - smoothX) + n10 * smoothX
  val nx1 = n01 * (1.0 - smoothX) + n11 * smoothX
  return nx0 * (1.0 - smoothY) + nx1 * smoothY
}

private fun noiseGradient(x: Double, y: Double, seed: Int): Pair<Double, Double> {
  val h = 0.5
  val dY = (valueNoise(x, y + h, seed) - valueNoise(x, y - h, seed)) / (2.0 * h)
  val dX = (valueNoise(x + h, y, seed) - valueNoise(x - h, y, seed)) / (2.0 * h)
  val length = hypot(dY, dX)
  // Central differences with step 0.5 are normalized and turned to (dY, −dX), a unit vector
  // perpendicular to the noise gradient.
  return if (length > 1e-12) {
    (dY / length) to (-dX / length)
  } else {
    0.0 to 0.0
  }
}

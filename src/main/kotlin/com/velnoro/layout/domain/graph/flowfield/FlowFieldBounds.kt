/*
 * An axis-aligned rectangle whose width and height are derived, and are negative if max lies below
 * min.
 */
package com.velnoro.layout.domain.graph.flowfield

data class FlowFieldBounds(
  val minX: Double,
  val minY: Double,
  val maxX: Double,
  val maxY: Double,
) {
  val width: Double get() = maxX - minX
  val height: Double get() = maxY - minY
}

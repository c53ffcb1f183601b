package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * A world rectangle given by its bounds: [minX]/[maxX] on the x axis and [minY]/[maxY] on the
 * y axis.
 */
@Serializable
data class WorldRect(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
) {
    /**
     * Empty; it lets extensions be called as WorldRect.name().
     */
    companion object
}

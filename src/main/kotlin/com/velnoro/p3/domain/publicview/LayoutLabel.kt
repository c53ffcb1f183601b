package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * One text label placed at ([x], [y]) with a display [tier].
 */
@Serializable
data class LayoutLabel(
    val id: String,
    val text: String,
    val x: Double,
    val y: Double,
    val tier: Int,
)

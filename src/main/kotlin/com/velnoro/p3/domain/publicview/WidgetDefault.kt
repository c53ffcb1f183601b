package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * One widget's default layout: its [kind], position ([x], [y]) and size ([w], [h]).
 * [visible] hides the widget when false.
 */
@Serializable
data class WidgetDefault(
    val kind: String,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
    val visible: Boolean = true,
) {
    /**
     * Empty, but it lets companion extension functions be declared and called as
     * WidgetDefault.name().
     */
    companion object
}

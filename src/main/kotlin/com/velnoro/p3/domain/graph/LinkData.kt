/*
 * Serializable link between source and target strings; an omitted value decodes as 1.0, and an
 * omitted strength or distance as null.
 */
package com.velnoro.p3.domain.graph

import kotlinx.serialization.Serializable

@Serializable
data class LinkData(
    val source: String,
    val target: String,
    val value: Double = 1.0,
    val strength: Double? = null,
    val distance: Double? = null,
) {
    companion object
}

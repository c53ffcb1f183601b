/*
 * Serializable image record; type and uri are required, while uri150, width and height default to
 * null when absent.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsImage(
    val type: String,
    val uri: String,
    val uri150: String? = null,
    val width: Int? = null,
    val height: Int? = null,
) {
    companion object
}

/*
 * Serializable width and height of an artwork file; either may be absent and defaults to null.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class ArtworkFileMeta(
    val width: Int? = null,
    val height: Int? = null
)

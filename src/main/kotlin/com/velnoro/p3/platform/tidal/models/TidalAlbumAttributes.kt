/*
 * Serializable album attributes; both fields default to null when absent from input.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TidalAlbumAttributes(
    @SerialName("title")
    val title: String? = null,
    val releaseDate: String? = null,
)

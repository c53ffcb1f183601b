/*
 * Serializable album record; cover and releaseDate become null when the input omits them.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
data class TidalAlbum(
    val id: String,
    val title: String,
    val cover: String? = null,
    val releaseDate: String? = null,
)

/*
 * Holds a playlist record that kotlinx.serialization can encode and decode.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

/**
 * Only id and title are required; input missing the other fields still decodes, leaving them null.
 */
@Serializable
data class TidalPlaylist(
    val id: String,
    val title: String,
    val description: String? = null,
    val image: String? = null,
    val numberOfTracks: Int? = null,
    val playlistType: String? = null,
    val lastModifiedAt: String? = null,
)

package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

/**
 * Tidal playlist attributes
 */
@Serializable
data class TidalPlaylistAttributes(
    val name: String? = null,
    val description: String? = null,
    val duration: String? = null,
    val numberOfItems: Int? = null,
    val createdAt: String? = null,
    val lastModifiedAt: String? = null,
    val accessType: String? = null,
    val playlistType: String? = null
)

package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

/**
 * Meta of a relationship item: the playlist entry id and when it was added; absent keys decode
 * to null.
 */
@Serializable
internal data class TidalPlaylistItemMeta(
    val itemId: String? = null,
    val addedAt: String? = null,
)

/*
 * Serializable resource reference by type and id, with optional playlist-item meta that is null
 * when absent.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class TidalJsonApiId(
    val type: String,
    val id: String,
    val meta: TidalPlaylistItemMeta? = null,
)

/*
 * Pairs album info with its sources, serializable through kotlinx.serialization.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable
data class Album(
    val info: AlbumInfo,
    val sources: List<AlbumSource>
)

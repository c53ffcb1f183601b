/*
 * Serializable album record; the id may be null and the cover may be absent.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable
data class AlbumInfo(
    val id: Long? = null,
    val name: String,
    val albumCover: ImageItem?,
) {
    companion object
}

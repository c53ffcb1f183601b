/*
 * Holds serializable playlist metadata, without tracks; only id and name are required, and every
 * other field has a default, so payloads that omit them still decode.
 */
package com.velnoro.p3.platform.applemusic.models

import com.velnoro.djlibrary.domain.core.FavoritePlaylistNames
import kotlinx.serialization.Serializable

/**
 * Apple Music playlist model.
 * Metadata for a playlist without tracks.
 */
@Serializable
data class AppleMusicPlaylist(
    val id: String,
    val name: String,
    val description: String? = null,
    val canEdit: Boolean = false,
    val isPublic: Boolean? = null,
    val dateAdded: String? = null,
    val lastModifiedDate: String? = null,
    val url: String? = null,
    val artworkUrl: String? = null,
    val trackCount: Int? = null,
    val hasCatalog: Boolean? = null
) {
    /**
     * Decided only from name, via FavoritePlaylistNames.isFavoritesName; id and other fields play
     * no part.
     */
    fun isFavoriteSongs(): Boolean = FavoritePlaylistNames.isFavoritesName(name)
}

package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Apple Music album model, parsed from a catalog or library album resource.
 */
@Serializable
data class AppleMusicAlbum(
    val id: String,
    val name: String,
    val artistName: String? = null,
    val artworkUrl: String? = null,
    val releaseDate: String? = null,
    val trackCount: Int? = null,
    val url: String? = null,
    val recordLabel: String? = null,
    val genreNames: List<String> = emptyList(),
    val upc: String? = null,
)

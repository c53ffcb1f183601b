/*
 * Holds an Apple Music album's attributes for kotlinx.serialization, where every field is nullable
 * and defaults to null, so absent JSON keys decode as null instead of failing.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicAlbumAttributes(
    val name: String? = null,
    val artistName: String? = null,
    val artwork: AppleMusicArtworkAttributes? = null,
    val releaseDate: String? = null,
    val trackCount: Int? = null,
    val url: String? = null,
    val recordLabel: String? = null,
    val genreNames: List<String>? = null,
    val upc: String? = null,
    val playParams: AppleMusicPlayParams? = null
)

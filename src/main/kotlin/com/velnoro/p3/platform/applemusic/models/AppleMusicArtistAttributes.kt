/*
 * Serializable artist attributes whose three fields are all optional, each becoming null when
 * absent from the input.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicArtistAttributes(
    val name: String? = null,
    val url: String? = null,
    val genreNames: List<String>? = null
)

/*
 * Serializable artist record that requires id and name; a missing url becomes null and missing
 * genreNames an empty list.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicArtist(
    val id: String,
    val name: String,
    val url: String? = null,
    val genreNames: List<String> = emptyList()
)

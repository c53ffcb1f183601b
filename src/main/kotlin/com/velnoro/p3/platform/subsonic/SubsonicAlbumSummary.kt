/*
 * Holds one serializable album entry in which only id is required and every other field is null
 * when absent.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class SubsonicAlbumSummary(
    @Serializable(with = SubsonicIdSerializer::class)
    val id: String,
    val name: String? = null,
    val artist: String? = null,
    @Serializable(with = SubsonicIdSerializer::class)
    val coverArt: String? = null,
    val songCount: Int? = null,
    val created: String? = null,
)

/*
 * Serializable image whose url, height and width have no defaults, so decoding fails when any is
 * absent.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyImage(
    val url: String,
    val height: Int,
    val width: Int,
)

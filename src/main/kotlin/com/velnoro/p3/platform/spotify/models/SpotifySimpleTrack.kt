/*
 * Decodes a track's preview URL, left null when the JSON omits it.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifySimpleTrack(
    val preview_url: String? = null
)

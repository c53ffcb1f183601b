/*
 * Serializable Spotify user whose property names match the JSON keys directly.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyUser(val id: String, val display_name: String)

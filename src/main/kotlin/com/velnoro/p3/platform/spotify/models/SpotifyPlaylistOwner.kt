/*
 * Playlist owner reference that carries only the owner's id.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyPlaylistOwner(val id: String)

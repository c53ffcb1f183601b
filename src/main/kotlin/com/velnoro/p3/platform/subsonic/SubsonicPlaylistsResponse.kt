/*
 * Wraps a decoded response whose playlists field becomes null when absent.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
data class SubsonicPlaylistsResponse(
    val playlists: SubsonicPlaylistList? = null
)

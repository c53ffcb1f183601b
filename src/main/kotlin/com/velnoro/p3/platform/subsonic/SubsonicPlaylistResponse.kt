/*
 * Serializable wrapper for one optional playlist, which stays null when the decoded data leaves it
 * out.
 */
package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

@Serializable
internal data class SubsonicPlaylistResponse(
    val playlist: SubsonicPlaylist? = null,
)

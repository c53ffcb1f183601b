/*
 * Serializable track count holder; total defaults to null when absent.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyPlaylistTrackPaging(
    val total: Int? = null,
)
{
    companion object {

    }
}

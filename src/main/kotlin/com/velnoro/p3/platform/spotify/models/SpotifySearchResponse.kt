/*
 * Wraps search results; tracks has no default, so decoding fails without it.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifySearchResponse(
    val tracks: SpotifySearchTracksResult,
)
{
    companion object {

    }
}

/*
 * Models a local artist for serialization, carrying only a nullable name.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotifyLocalArtist(
    override val name: String?,
) : SpotifyArtist

/*
 * Serializable artist with a required id and nullable name, implementing the sealed SpotifyArtist.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.Serializable

@Serializable
internal data class SpotifyApiArtist(
    val id: String,
    override val name: String?,
) : SpotifyArtist

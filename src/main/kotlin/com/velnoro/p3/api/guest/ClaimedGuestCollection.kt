/*
 * Serializable record of one claimed guest collection: its source, the username there and its
 * track count.
 */
package com.velnoro.p3.api.guest

import kotlinx.serialization.Serializable

@Serializable
data class ClaimedGuestCollection(
    val source: String,
    val username: String,
    val trackCount: Int,
) {
    /**
     * Known source values; source is a plain String, so any other value still deserializes.
     */
    companion object {
        const val SOURCE_BANDCAMP = "bandcamp"
        const val SOURCE_SOUNDCLOUD = "soundcloud"
        const val SOURCE_APPLE_MUSIC = "applemusic"
        const val SOURCE_DISCOGS = "discogs"
        const val SOURCE_SPOTIFY_CSV = "spotify"
    }
}

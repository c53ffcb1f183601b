/*
 * Holds decoded search results as one optional group per result kind, each left null when the
 * response omits it.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the hyphenated music-videos key onto musicVideos.
 */
@Serializable
data class AppleMusicSearchResults(
    val songs: AppleMusicSearchGroup? = null,
    val albums: AppleMusicSearchGroup? = null,
    val artists: AppleMusicSearchGroup? = null,
    val playlists: AppleMusicSearchGroup? = null,
    @SerialName("music-videos")
    val musicVideos: AppleMusicSearchGroup? = null,
    val stations: AppleMusicSearchGroup? = null,
)

package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Track in Apple Music playlist
 */
@Serializable
data class AppleMusicPlaylistTrack(
    val track: AppleMusicSong,
    val addedAt: String? = null
)

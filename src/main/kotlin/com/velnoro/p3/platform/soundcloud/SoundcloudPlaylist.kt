package com.velnoro.p3.platform.soundcloud

import kotlinx.serialization.Serializable

/**
 * Soundcloud API: Playlist
 */
@Serializable
data class SoundcloudPlaylist(
    val id: Long,
    val title: String,
    val artwork_url: String? = null,
    val permalink_url: String? = null,
    val tracks: List<SoundcloudTrack> = emptyList(),
    val track_count: Int? = null,
    val created_at: String? = null,
    val last_modified: String? = null,
)

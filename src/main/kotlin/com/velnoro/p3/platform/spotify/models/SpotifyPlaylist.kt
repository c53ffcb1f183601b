/*
 * Playlist model with an owner and optional track paging, decoded via kotlinx.serialization.
 */
package com.velnoro.p3.platform.spotify.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key snapshot_id fills snapshotId, and absent optional keys become null.
 */
@Serializable
data class SpotifyPlaylist(
    val id: String,
    val name: String,
    val owner: SpotifyPlaylistOwner,
    @SerialName("snapshot_id") val snapshotId: String? = null,
    val tracks: SpotifyPlaylistTrackPaging? = null
)

/*
 * Serializable sync record pairing a track's sync id with an album's sync id.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class TrackAlbumSyncPayload(
    val trackSyncId: String,
    val albumSyncId: String
)

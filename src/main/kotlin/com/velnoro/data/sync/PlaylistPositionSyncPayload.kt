/*
 * Serializable sync record placing one track at a position under a tag key.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Optional fields left out of the input fall back to null, and status falls back to ACTIVE.
 */
@Serializable
public data class PlaylistPositionSyncPayload(
    val sourceTrackKey: String,
    val tagKey: String,
    val position: Int,
    val addedAtMs: Long? = null,
    val playlistItemIdAtSource: String? = null,
    val status: String = "ACTIVE",
) {
    public companion object
}

/*
 * Serializable entry holding a SharedTrack, the id of the user who added it, and a Long add time.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlaylistItem(
    val id: String,
    val track: SharedTrack,
    val addedByUserId: String,
    val addedAtMs: Long
)

/*
 * Serializable message carrying a playlistId and version; type takes the TYPE constant when it is
 * not supplied.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlaylistChangedMessage(
    val type: String = TYPE,
    val playlistId: String,
    val version: Long,
) {
    companion object {
        const val TYPE = "shared_playlist_changed"
    }
}

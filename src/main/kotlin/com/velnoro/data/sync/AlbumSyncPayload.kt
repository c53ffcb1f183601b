package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Sync payload for an album.
 */
@Serializable
data class AlbumSyncPayload(
    val syncId: String,
    val name: String,
    val coverImageKey: String? = null,
) {
    /**
     * Lets extension functions be called as AlbumSyncPayload.name() without an instance.
     */
    companion object
}

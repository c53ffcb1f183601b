package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Sync payload linking an album, by its sync id, to an album on a source.
 */
@Serializable
data class AlbumSourceSyncPayload(
    val albumSyncId: String,
    val sourceType: String,
    /** Sync key of the source instance. */
    val sourceInstanceSyncKey: String,
    /** Album id as it exists on the source. */
    val albumIdAtSource: String,
) {
    /**
     * Empty companion lets extension functions be called as AlbumSourceSyncPayload.name() without
     * an instance.
     */
    companion object
}

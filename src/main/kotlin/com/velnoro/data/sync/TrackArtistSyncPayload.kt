package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/** Wire shape for a single track ↔ artist edge. */
@Serializable
data class TrackArtistSyncPayload(
    val trackSyncId: String,
    val artistNormName: String,
    val displayName: String,
    val position: Int,
) {
    /**
     * Empty companion lets extension functions be called on the type, like
     * TrackArtistSyncPayload.foo().
     */
    companion object
}

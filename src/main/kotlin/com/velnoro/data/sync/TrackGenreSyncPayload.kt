package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/** Wire shape for a single track ↔ genre edge. */
@Serializable
data class TrackGenreSyncPayload(
    val trackSyncId: String,
    val genreNormName: String,
    val displayName: String,
) {
    /**
     * Empty companion lets extension functions be called on the type, like
     * TrackGenreSyncPayload.foo().
     */
    companion object
}

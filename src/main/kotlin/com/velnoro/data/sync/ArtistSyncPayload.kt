package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/** Sync payload for an artist. */
@Serializable
data class ArtistSyncPayload(val normName: String, val displayName: String)

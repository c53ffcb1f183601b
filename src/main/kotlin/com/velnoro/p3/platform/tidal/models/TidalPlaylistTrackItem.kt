package com.velnoro.p3.platform.tidal.models

import kotlin.time.Instant

/** A track item with playlist-specific metadata. */
data class TidalPlaylistTrackItem(
    val track: TidalTrack,
    val itemId: String,
    val addedAt: Instant?,
)

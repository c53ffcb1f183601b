package com.velnoro.p3.platform.tidal.models

import kotlin.time.Instant

/** A single item within a playlist (track reference). */
data class TidalPlaylistItem(
    val trackId: String,
    val itemId: String,
    val addedAt: Instant? = null,
    val type: String = "tracks",
)

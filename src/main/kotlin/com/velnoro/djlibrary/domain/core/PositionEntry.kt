package com.velnoro.djlibrary.domain.core

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/** A track's position within a playlist. See [PlaylistPosition]. */
@Serializable
data class PositionEntry(
    val trackIdAtSource: String,
    val position: Int,
    val addedAt: Instant? = null,
    val playlistItemIdAtSource: String? = null,
    val sourceTrackId: Long? = null,
)

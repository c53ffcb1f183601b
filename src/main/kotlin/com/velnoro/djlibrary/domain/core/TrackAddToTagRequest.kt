package com.velnoro.djlibrary.domain.core

import kotlin.time.Instant

/**
 * Request to add a track to a tag.
 */
data class TrackAddToTagRequest(
    val trackId: Long,
    val trackIdAtSource: String?,
    val addedAt: Instant? = null,
    val playlistItemIdAtSource: String? = null
)

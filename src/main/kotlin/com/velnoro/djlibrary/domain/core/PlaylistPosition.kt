package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

/**
 * Ordered membership for one playlist, identified by [playlistTagSource] and [playlistTagId].
 * [positions] holds the member tracks in order.
 */
@Serializable
data class PlaylistPosition(
    val playlistTagSource: Source,
    val playlistTagId: String,
    val positions: List<PositionEntry>,
)

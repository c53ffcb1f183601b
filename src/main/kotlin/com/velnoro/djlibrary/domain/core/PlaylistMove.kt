package com.velnoro.djlibrary.domain.core

/**
 * A single reposition event within a playlist's ordering.
 *
 *  + Source: the `trackId`, its id at the source and its occurrence index being moved.
 *  + Target: the track it is placed before, given by `beforeTrackId`,
 *    `beforeTrackIdAtSource` and `beforeTrackIdOccurrence`.
 */
data class PlaylistMove(
    val trackId: Long,
    val trackIdAtSource: String,
    val trackIdOccurrence: Int,
    val beforeTrackId: Long?,
    val beforeTrackIdAtSource: String?,
    val beforeTrackIdOccurrence: Int
)

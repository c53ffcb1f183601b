/*
 * Holds one track's public snapshot data, which kotlinx.serialization can encode and decode.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * Only id, position, title, artists and availability are required when decoding; any omitted field
 * takes its default.
 */
@Serializable
data class SnapshotTrack(
    val id: String,
    val position: Int,
    val title: String,
    val artists: List<String>,
    val album: String? = null,
    val durationSec: Int? = null,
    val bpm: Float? = null,
    val key: String? = null,
    val artworkUrl: String? = null,
    val availability: List<TrackAvailability>,
    val setIds: List<String> = emptyList(),
    val assignment: SetAssignment = SetAssignment.NONE,
)

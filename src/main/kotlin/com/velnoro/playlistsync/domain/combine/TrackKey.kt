package com.velnoro.playlistsync.domain.combine

/** Identifies a per-track match state: the local track and the source it is matched against. */
data class TrackKey(
    val trackId: Long,
    val targetSourceId: Long,
)

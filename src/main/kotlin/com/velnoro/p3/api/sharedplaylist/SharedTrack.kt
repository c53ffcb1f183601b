package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/** A track as shared playlists exchange it: its metadata and the refs to it at each provider. */
@Serializable
data class SharedTrack(
    val title: String,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val durationSeconds: Int? = null,
    val isrc: String? = null,
    val coverUrl: String? = null,
    val refs: List<SharedTrackRef> = emptyList(),
)

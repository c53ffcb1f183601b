package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/**
 * Metadata of a matched track.
 * All fields are optional and fall back to null or an empty list.
 */
@Serializable
data class TrackMetadata(
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val albumCoverUrl: String? = null,
    val durationSeconds: Long? = null,
    val bpm: Float? = null,
    val key: String? = null,
    val genres: List<String> = emptyList(),
    val releaseDate: String? = null,
    val recordLabel: String? = null,
)

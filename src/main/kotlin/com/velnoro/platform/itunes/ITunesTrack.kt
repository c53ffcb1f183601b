package com.velnoro.platform.itunes

import kotlinx.serialization.Serializable

/** A single iTunes library track, keyed by its [persistentId]. */
@Serializable
data class ITunesTrack(
    val persistentId: String,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val albumArtist: String = "",
    val albumPersistentId: String? = null,
    val genre: String = "",
    val year: Int = 0,
    val bpm: Int = 0,
    val comments: String = "",
    val grouping: String = "",
    val durationMs: Int = 0,
    val bitRate: Int = 0,
    val sampleRate: Int = 0,
    val location: String? = null,
    val locationKind: ITunesLocationKind = ITunesLocationKind.Missing,
    /** Date added, in epoch milliseconds. */
    val dateAddedEpochMs: Long? = null,
)

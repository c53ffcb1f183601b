package com.velnoro.p3.platform.subsonic

import kotlinx.serialization.Serializable

/**
 * A song object from the Subsonic API. Only [id] is required; every other
 * field is optional.
 */
@Serializable
public data class SubsonicSong(
    @Serializable(with = SubsonicIdSerializer::class)
    val id: String,
    val title: String? = null,
    val album: String? = null,
    val artist: String? = null,
    val track: Int? = null,
    val discNumber: Int? = null,
    val year: Int? = null,
    @Serializable(with = SecondsSerializer::class)
    val duration: Int? = null,
    /** The cover-art id. */
    @Serializable(with = SubsonicIdSerializer::class)
    val coverArt: String? = null,
    @Serializable(with = SubsonicIdSerializer::class)
    val albumId: String? = null,
    val genre: String? = null,
    val suffix: String? = null,
    val contentType: String? = null,
    val created: String? = null,
    val starred: String? = null,
    val musicBrainzId: String? = null,
    /** ISRC values; empty when none are given. */
    @Serializable(with = StringListSerializer::class)
    val isrc: List<String> = emptyList(),
    @Serializable(with = SecondsSerializer::class)
    val bpm: Int? = null,
)

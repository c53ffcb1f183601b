/*
 * Holds a song's metadata for kotlinx.serialization; every property is nullable and defaults to
 * null, so any key absent from decoded input simply leaves that field null.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

/**
 * Nested artwork, play-parameter and preview types must also be serializable.
 */
@Serializable
data class AppleMusicSongAttributes(
    val name: String? = null,
    val artistName: String? = null,
    val albumName: String? = null,
    val durationInMillis: Long? = null,
    val isrc: String? = null,
    val url: String? = null,
    val artwork: AppleMusicArtworkAttributes? = null,
    val releaseDate: String? = null,
    val trackNumber: Int? = null,
    val discNumber: Int? = null,
    val genreNames: List<String>? = null,
    val composerName: String? = null,
    val playParams: AppleMusicPlayParams? = null,
    val contentRating: String? = null,
    val previews: List<AppleMusicPreviewAttributes>? = null
)

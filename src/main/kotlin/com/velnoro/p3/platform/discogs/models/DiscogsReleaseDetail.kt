/*
 * Holds one Discogs release decoded by kotlinx.serialization, with the JSON key artists_sort
 * mapped onto artistsSort and other keys matching property names.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless id, title and artists are present, while every other field defaults to
 * null when its key is missing.
 */
@Serializable
data class DiscogsReleaseDetail(
    val id: Long,
    val title: String,
    val artists: List<DiscogsArtist>,
    @SerialName("artists_sort")
    val artistsSort: String? = null,
    val year: Int? = null,
    val tracklist: List<DiscogsTrack>? = null,
    val images: List<DiscogsImage>? = null,
    val genres: List<String>? = null,
    val styles: List<String>? = null,
    val labels: List<DiscogsLabel>? = null,
    val uri: String? = null,
    val country: String? = null,
    val formats: List<DiscogsFormat>? = null,
)

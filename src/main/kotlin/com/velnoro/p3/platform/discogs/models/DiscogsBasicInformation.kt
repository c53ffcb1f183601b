/*
 * Holds basic release data decoded by kotlinx.serialization, with optional fields left null when
 * their JSON keys are absent.
 */
package com.velnoro.p3.platform.discogs.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, title and artists lack defaults, so decoding fails when any of them is missing.
 */
@Serializable
public data class DiscogsBasicInformation(
    val id: Long,
    val title: String,
    val year: Int? = null,
    @SerialName("cover_image") val coverImage: String? = null,
    val thumb: String? = null,
    val artists: List<DiscogsArtist>,
    val labels: List<DiscogsLabel>? = null,
    val formats: List<DiscogsFormat>? = null,
    val genres: List<String>? = null,
    val styles: List<String>? = null,
)

/*
 * Holds one track's metadata as an immutable serializable value; the release date is written as an
 * ISO-8601 date string, and every field except title, artists and genres may be null.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Track metadata.
 */
@Serializable
data class TrackInfo(
    val title: String,
    val artists: List<Artist>,
    val bpm: Float?,
    val key: String?,
    val genres: List<Genre>,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val releaseDate: LocalDate?,
    val recordLabel: String?,
    val duration: Int?,
    val starRating: Int?,
    val comments: String?,
    val color: TrackColor? = null
) {
    /**
     * The empty companion lets code add extension functions called on TrackInfo itself.
     */
    companion object
}

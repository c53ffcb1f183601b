/*
 * Holds one track's metadata as a plain value: a list of artist names plus nullable fields for
 * title, tempo, key, duration, label, comments, rating, release date and colour.
 */
package com.velnoro.p3.data.room.operations

import kotlinx.datetime.LocalDate

internal data class UnmergedTrackMetadata(
    val title: String?,
    val artistNames: List<String>,
    val bpm: Float?,
    val keyNote: String?,
    val durationSeconds: Int?,
    val label: String?,
    val comments: String?,
    val starRating: Int?,
    val releaseDate: LocalDate?,
    val colorId: Int?,
)

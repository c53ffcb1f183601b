package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Only syncId and title have no default, so decoding fails only when one of those keys is absent;
 * a missing optional key takes its default, null for most fields and non-null for titleNorm.
 */
@Serializable
data class TrackSyncPayload(
    val syncId: String,
    val title: String,
    val bpm: Float? = null,
    val keyNote: String? = null,
    val releaseDate: String? = null,
    val label: String? = null,
    val durationSeconds: Int? = null,
    val starRating: Int? = null,
    val comments: String? = null,
    val colorId: Int? = null,
    val coverImageKey: String? = null,
    val lastNonTangleAddedAt: Long? = null,
    val titleNorm: String = "" // << never null
)

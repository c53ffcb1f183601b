/*
 * Holds one track as seen in a particular source instance, tied to its parent track by sync id,
 * with optional catalog fields and visibility flags, as a serializable data class with value
 * equality and copy.
 */
package com.velnoro.data.sync

import com.velnoro.djlibrary.domain.core.Metadata
import kotlinx.serialization.Serializable

/**
 * When decoding, only the six properties without defaults must be present, and a missing one makes
 * decoding throw; absent properties take their declared defaults.
 */
@Serializable
data class SourceTrackSyncPayload(
    val parentTrackSyncId: String,
    val sourceInstanceSyncKey: String,
    val sourceType: String,
    val idAtSource: String,
    val metadata: List<Metadata>? = null,
    val albumSyncId: String? = null,
    val title: String? = null,
    val titleNorm: String = "",
    val artistsJson: String? = null,
    val albumName: String? = null,
    val durationSeconds: Int? = null,
    val bpm: Float? = null,
    val keyNote: String? = null,
    val releaseDate: String? = null,
    val label: String? = null,
    val starRating: Int? = null,
    val comments: String? = null,
    val colorId: Int? = null,
    val createdAtMs: Long,
    val updatedAtMs: Long,

    val visibilityAuthoritative: Boolean = false,
    val syncHidden: Boolean? = null,
    val syncVisibilityReason: String? = null,
) {
    companion object {
    }
}

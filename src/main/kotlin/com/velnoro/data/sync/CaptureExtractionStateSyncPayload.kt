/*
 * Serializable sync record, and savedTrackSyncId falls back to null when missing on decode.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class CaptureExtractionStateSyncPayload(
    val id: String,
    val status: String,
    val savedTrackSyncId: String? = null,
    val updatedAtMs: Long,
)

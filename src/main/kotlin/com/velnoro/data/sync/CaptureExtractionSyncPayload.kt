package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Sync payload for a capture extraction. Artists and provenance are carried as string lists.
 */
@Serializable
data class CaptureExtractionSyncPayload(
    val id: String,
    val postId: String,
    val kind: String,
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val isrc: String? = null,
    val confidence: Double? = null,
    val provenance: List<String> = emptyList(),
    val stale: Boolean = false,
    val slideIndex: Int? = null,
    val slideCount: Int? = null,
    val updatedAtMs: Long
)

/*
 * Describes one capture sent during sync: it is a kotlinx-serialized record whose optional fields
 * default to null.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Only id, provider, createdAtMs and userStatus lack defaults, so decoding fails if any of them is
 * absent.
 */
@Serializable
data class CapturePostSyncPayload(
    val id: String,
    val provider: String,
    val sourceUrl: String? = null,
    val rawText: String? = null,
    val createdAtMs: Long,
    val userStatus: String,
    val localTrack: CaptureLocalTrackPayload? = null,
    val parseIntent: String? = null,
    val submitPending: Boolean? = null,
)

/*
 * Serializable sync record pairing an id and update timestamp with match-hint candidates and
 * searched platforms.
 */
package com.velnoro.data.sync

import kotlinx.serialization.Serializable

/**
 * Decoding may omit candidates and searchedPlatforms, which then default to empty lists.
 */
@Serializable
data class CaptureMatchHintSyncPayload(
    val id: String,
    val candidates: List<CaptureMatchHintCandidatePayload> = emptyList(),
    val searchedPlatforms: List<String> = emptyList(),
    val updatedAtMs: Long,
)

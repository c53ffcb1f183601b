/*
 * Serializable artwork upload plan keyed by a SHA-256 string.
 */
package com.velnoro.p3.api.artwork

import kotlinx.serialization.Serializable

/**
 * Only sha256 is required; all other properties default to null or an empty map.
 */
@Serializable
data class ArtworkUploadPlan(
    val sha256: String,
    val mode: String? = null,
    val mediaKey: String? = null,
    val uploadUrl: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val expiresAtMs: Long? = null,
    val error: String? = null,
)

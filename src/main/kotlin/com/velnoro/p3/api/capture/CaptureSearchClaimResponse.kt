/*
 * Serializable claim reply: a status, candidates and searched platforms (both empty by default),
 * and a lease expiry that is null when absent.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureSearchClaimResponse(
    val status: String,
    val candidates: List<CapturePlatformSearchCandidate> = emptyList(),
    val searchedPlatforms: List<String> = emptyList(),
    val leaseExpiresAtMs: Long? = null,
)

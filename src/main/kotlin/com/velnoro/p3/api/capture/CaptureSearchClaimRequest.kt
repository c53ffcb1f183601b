/*
 * Serializable claim request: a device ID plus enabled platforms, empty when omitted.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureSearchClaimRequest(
    val deviceId: String,
    val enabledPlatforms: List<String> = emptyList(),
)

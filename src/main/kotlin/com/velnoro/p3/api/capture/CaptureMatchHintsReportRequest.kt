/*
 * Serializable report of one device's search candidates and completed platform names; both lists
 * default to empty when absent from input.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureMatchHintsReportRequest(
    val deviceId: String,
    val candidates: List<CapturePlatformSearchCandidate> = emptyList(),
    val completedPlatforms: List<String> = emptyList(),
)

/*
 * Serializable reply with a status string, fetch requests defaulting to empty, and an optional
 * track count.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureDeviceReadResponse(
    val status: String,
    val requests: List<CaptureDeviceFetchRequest> = emptyList(),
    val trackCount: Int? = null,
)

package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

/**
 * One fetch the server asks the device to make for a capture. Only url is required; a GET of a
 * page whose whole body (bounded) is kept is the default.
 */
@Serializable
data class CaptureDeviceFetchRequest(
    val url: String,
    val method: String = "GET",
    val kind: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
    val keep: List<String> = emptyList(),
)

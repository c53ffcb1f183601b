/*
 * Serializable record that pairs a fetch request with its status, body text and an optional final
 * URL.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureDeviceFetchResult(
    val request: CaptureDeviceFetchRequest,
    val status: Int,
    val body: String,
    val finalUrl: String? = null,
)

/*
 * Serializable request naming a post; url, release and fetched may be omitted, defaulting to null
 * or an empty list.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureDeviceReadRequest(
    val postId: String,
    val url: String? = null,
    val release: CaptureDeviceReadRelease? = null,
    val fetched: List<CaptureDeviceFetchResult> = emptyList(),
)

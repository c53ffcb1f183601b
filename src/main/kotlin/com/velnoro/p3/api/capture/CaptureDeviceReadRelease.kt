/*
 * Serializable release with a required title; the artist list defaults to empty when omitted.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureDeviceReadRelease(
    val title: String,
    val artists: List<String> = emptyList(),
)

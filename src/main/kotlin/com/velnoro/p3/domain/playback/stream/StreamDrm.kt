package com.velnoro.p3.domain.playback.stream

/**
 * Normalized DRM configuration.
 *
 * @property licenseUrl License server URL.
 * @property certificateUrl Certificate URL, if any.
 * @property licenseHeaders Additional headers to attach to license requests.
 */
data class StreamDrm(
    val system: DrmSystem,
    val licenseUrl: String,
    val certificateUrl: String?,
    val licenseHeaders: Map<String, String>,
)

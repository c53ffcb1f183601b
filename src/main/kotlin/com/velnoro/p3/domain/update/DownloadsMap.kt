/*
 * Holds optional download locations for each platform: a macOS structure, and plain strings for
 * Windows and Linux.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to null through the field defaults.
 */
@Serializable
data class DownloadsMap(
    val macos: MacOsDownloads? = null,
    val windows: String? = null,
    val linux: String? = null,
)

package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

/** Per-platform direct-download URLs. */
@Serializable
data class DownloadUrls(
    val macos: String? = null,
    val windows: String? = null,
    val linux: String? = null,
)

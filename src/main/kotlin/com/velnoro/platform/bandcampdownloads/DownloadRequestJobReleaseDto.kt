/*
 * Serializable release summary; artist falls back to empty when missing from decoded input.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
data class DownloadRequestJobReleaseDto(
    val type: String,
    val title: String,
    val artist: String = "",
)

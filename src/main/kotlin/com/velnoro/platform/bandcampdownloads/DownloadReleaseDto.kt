/*
 * Serializable record of one downloadable release; url and artworkUrl decode as null when absent.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
data class DownloadReleaseDto(
    val saleItemId: String,
    val type: String,
    val id: Long,
    val title: String,
    val artist: String,
    val url: String? = null,
    val artworkUrl: String? = null,
) {
    /**
     * An empty companion lets extension functions be called as DownloadReleaseDto.name().
     */
    companion object
}

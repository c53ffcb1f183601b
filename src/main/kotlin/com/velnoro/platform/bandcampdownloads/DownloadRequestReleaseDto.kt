/*
 * Serializable release record with numeric id, type and title.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
data class DownloadRequestReleaseDto(
    val type: String,
    val id: Long,
    val albumId: Long? = null,
    val title: String,
    val artist: String = "",
)

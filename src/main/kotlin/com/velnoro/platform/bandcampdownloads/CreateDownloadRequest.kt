/*
 * Serializable body asking for a download of one release on a given device.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
internal data class CreateDownloadRequest(
    val deviceId: String,
    val release: DownloadRequestReleaseDto
)

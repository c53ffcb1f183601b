/*
 * Holds one download request as serializable data: its device, release and status, plus optional
 * error and job details.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

/**
 * When decoding, any of the nullable fields may be absent from the input, and it then takes its
 * null default.
 */
@Serializable
data class DownloadRequestDto(
    val id: String,
    val deviceId: String,
    val release: DownloadRequestReleaseDto,
    val status: String,
    val error: String? = null,
    val jobId: String? = null,
    val jobStatus: String? = null,
    val jobProgress: Int? = null,
    val jobRelease: DownloadRequestJobReleaseDto? = null,
)

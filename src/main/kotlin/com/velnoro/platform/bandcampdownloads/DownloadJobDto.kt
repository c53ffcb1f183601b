/*
 * Serializable record of one download job; when decoded input omits them, purpose defaults to
 * "full", progress to 0, and the nullable fields to null.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
data class DownloadJobDto(
    val id: String,
    val deviceId: String,
    val release: DownloadReleaseDto,
    val purpose: String = "full",
    val format: String? = null,
    val status: String,
    val progress: Int = 0,
    val error: String? = null,
    val downloadUrl: String? = null,
) {
    /**
     * Joins release type and id with no separator, and leaves out the other fields.
     */
    override fun toString(): String =
        "DownloadJob(id=$id, status=$status, release=${release.type}${release.id})"
}

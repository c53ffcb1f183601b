/*
 * Serializable message naming a device and a download job, with type holding one of the
 * companion's event names.
 */
package com.velnoro.p3.api.downloads

import kotlinx.serialization.Serializable

@Serializable
data class DownloadJobMessage(
    val type: String,
    val deviceId: String,
    val jobId: String,
) {
    companion object {
        const val QUEUED = "download_job_queued"
        const val CANCELLED = "download_job_cancelled"
    }
}

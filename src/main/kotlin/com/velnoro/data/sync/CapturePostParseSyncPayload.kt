/*
 * Holds one post's parse result for sync as a kotlinx-serializable value; id, status and update
 * time are required, and all other fields are optional.
 */
package com.velnoro.data.sync

import com.velnoro.p3.api.capture.CaptureDeviceReadRelease
import kotlinx.serialization.Serializable

/**
 * Any defaulted field missing from decoded input takes its default: null, or an empty
 * pendingReleases list.
 */
@Serializable
data class CapturePostParseSyncPayload(
    val postId: String,
    val parseStatus: String,
    val parseErrorCode: String? = null,
    val authorHandle: String? = null,
    val captionSnippet: String? = null,
    val previewImageKey: String? = null,
    val fingerprint: String? = null,
    val slideCount: Int? = null,
    val updatedAtMs: Long,
    val pendingReleases: List<CaptureDeviceReadRelease> = emptyList(),
    val missReason: String? = null,
) {
    /**
     * The empty companion lets companion extension functions attach to this class.
     */
    companion object
}

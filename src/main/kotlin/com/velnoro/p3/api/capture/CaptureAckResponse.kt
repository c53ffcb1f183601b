package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

/**
 * The server's acknowledgement of a capture submission; a missing submissionId decodes blank.
 */
@Serializable
data class CaptureAckResponse(
    val submissionId: String = "",
)

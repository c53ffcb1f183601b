/*
 * Serializable record describing one artwork file by its SHA-256 digest, MIME type and byte size.
 */
package com.velnoro.p3.api.artwork

import kotlinx.serialization.Serializable

@Serializable
data class ArtworkUploadPlanItem(
    val sha256: String,
    val mimeType: String,
    val sizeBytes: Long,
)

/*
 * Serializable request that describes one media file by its SHA-256 hash, MIME type and size in
 * bytes.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

@Serializable
data class CaptureMediaUploadPlanRequest(
  val sha256: String,
  val mimeType: String,
  val sizeBytes: Long,
)

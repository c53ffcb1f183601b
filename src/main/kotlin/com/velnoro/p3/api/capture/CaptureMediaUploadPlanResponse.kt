/*
 * Serializable reply to an upload-plan request, carrying a mode, a reference and a media key.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

/**
 * The upload URL, headers and expiry have defaults, so decoding still succeeds when the input
 * omits them.
 */
@Serializable
data class CaptureMediaUploadPlanResponse(
  val mode: String,
  val ref: String,
  val mediaKey: String,

  val uploadUrl: String? = null,
  val headers: Map<String, String> = emptyMap(),
  val expiresAtMs: Long? = null,
)

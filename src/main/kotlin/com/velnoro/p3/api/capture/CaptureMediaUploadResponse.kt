/*
 * Serializable upload response with a ref, media key and optional public URL.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding accept input without publicUrl.
 */
@Serializable
data class CaptureMediaUploadResponse(
    val ref: String,
    val mediaKey: String,
    val publicUrl: String? = null,
)

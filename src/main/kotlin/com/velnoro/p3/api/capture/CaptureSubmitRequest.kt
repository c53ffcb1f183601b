/*
 * Carries one capture submission as a serializable body holding source URL, text, image, page or
 * embed HTML, video and parse intent, each optional.
 */
package com.velnoro.p3.api.capture

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so kotlinx.serialization accepts a body that omits any key.
 */
@Serializable
data class CaptureSubmitRequest(
    val submissionId: String? = null,

    val sourceUrl: String? = null,
    val text: String? = null,

    val imagePresent: Boolean? = null,
    val imageBase64: String? = null,
    val imageMimeType: String? = null,
    val imageRef: String? = null,

    val pageHtml: String? = null,
    val embedHtml: String? = null,

    val videoBase64: String? = null,
    val videoMimeType: String? = null,
    val videoRef: String? = null,

    val parseIntent: String? = null
)

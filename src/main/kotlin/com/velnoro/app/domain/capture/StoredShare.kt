/*
 * Converts a CaptureInput to a serializable record and back. fromPayload fills only the fields of
 * the given variant, and toPayload picks the variant from which fields are set, so each variant
 * round-trips to itself.
 */
package com.velnoro.app.domain.capture

import kotlinx.serialization.Serializable
import kotlin.io.encoding.Base64

/**
 * Stored form of a [CaptureInput]: image bytes are kept as Base64 next to their MIME type.
 */
@Serializable
internal data class StoredShare(
    val text: String? = null,
    val url: String? = null,
    val imageBase64: String? = null,
    val mimeType: String? = null,
) {
    fun toPayload(): CaptureInput {
        // Base64.decode throws on text that isn't valid Base64.
        val bytes = imageBase64?.let { Base64.decode(it) }
        // Image bytes take precedence over the URL, and text without bytes or a URL becomes Text.
        // A missing MIME type becomes "", and a record with no fields decodes as Text("").
        return when {
            bytes != null && text != null -> CaptureInput.TextAndImage(text, bytes, mimeType.orEmpty())
            bytes != null -> CaptureInput.Image(bytes, mimeType.orEmpty())
            url != null -> CaptureInput.InstagramUrl(url)
            else -> CaptureInput.Text(text.orEmpty())
        }
    }

    companion object {
        fun fromPayload(payload: CaptureInput): StoredShare = when (payload) {
            is CaptureInput.Text -> StoredShare(text = payload.text)
            is CaptureInput.Image -> StoredShare(imageBase64 = Base64.encode(payload.bytes), mimeType = payload.mimeType)
            is CaptureInput.TextAndImage ->
                StoredShare(text = payload.text, imageBase64 = Base64.encode(payload.bytes), mimeType = payload.mimeType)
            is CaptureInput.InstagramUrl -> StoredShare(url = payload.url)
        }
    }
}

/*
 * Models what a capture can start from: plain text, image bytes with a MIME type, text plus image,
 * or an Instagram URL, as a sealed set so a `when` over it can be exhaustive.
 */
package com.velnoro.app.domain.capture

/**
 * A single capture input.
 */
sealed interface CaptureInput {
    data class Text(val text: String) : CaptureInput

    /**
     * Equality and hashing are overridden because a data class compares a ByteArray by reference;
     * these compare the MIME type and the byte contents instead.
     */
    data class Image(val bytes: ByteArray, val mimeType: String) : CaptureInput {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Image) return false
            return mimeType == other.mimeType && bytes.contentEquals(other.bytes)
        }

        override fun hashCode(): Int = 31 * mimeType.hashCode() + bytes.contentHashCode()
    }

    data class TextAndImage(val text: String, val bytes: ByteArray, val mimeType: String) : CaptureInput {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TextAndImage) return false
            return text == other.text && mimeType == other.mimeType && bytes.contentEquals(other.bytes)
        }

        override fun hashCode(): Int {
            var result = text.hashCode()
            result = 31 * result + mimeType.hashCode()
            return 31 * result + bytes.contentHashCode()
        }
    }

    data class InstagramUrl(val url: String) : CaptureInput
}

/*
 * Converts iTunes file URLs into local paths and brings persistent IDs into one uppercase form, so
 * track and playlist references compare equal.
 */
package com.velnoro.platform.itunes

import com.velnoro.p3.platform.tangle.PathNormalizer

object ITunesNormalizer {
    fun fileUrlToPath(location: String?): String? {
        if (location.isNullOrBlank()) return null
        var value = location.trim()
        value = value.removePrefix("file://localhost")
        value = value.removePrefix("file://")
        if (value.startsWith("/localhost/")) value = value.removePrefix("/localhost")
        value = percentDecode(value)
        // Drop the slash in front of a Windows drive letter, e.g. "/C:/..."
        if (value.length >= 3 && value[0] == '/' && value[2] == ':') {
            value = value.drop(1)
        }
        value = PathNormalizer.normalize(value)
        return value.ifBlank { null }
    }

    /**
     * Sixteen hex characters are only uppercased. Otherwise, a decimal fitting ULong becomes
     * padded hex, so "255" gives "00000000000000FF". Any other text is just uppercased.
     */
    fun normalizePersistentId(value: String): String {
        val text = value.trim()
        if (text.isBlank()) return text

        val hex = text.all { it in "0123456789ABCDEFabcdef" } && text.length == 16
        if (hex) return text.uppercase()

        return text.toULongOrNull()?.toString(16)?.padStart(16, '0')?.uppercase() ?: text.uppercase()
    }

    /**
     * Decodes into bytes rather than chars, so a multi-byte UTF-8 escape such as "%C3%A9" becomes
     * a single character. A '%' that is not followed by two hex digits is kept literally.
     */
    private fun percentDecode(value: String): String {
        if (!value.contains('%')) return value
        val out = ArrayList<Byte>(value.length)
        var index = 0
        while (index < value.length) {
            val ch = value[index]
            if (ch == '%' && index + 2 < value.length) {
                val hex = value.substring(index + 1, index + 3)
                val code = hex.toIntOrNull(16)
                if (code != null) {
                    out.add(code.toByte())
                    index += 3
                    continue
                }
            }
            // A surrogate pair is encoded together so that characters outside the BMP turn into
            // valid UTF-8.
            val end = if (ch.isHighSurrogate() && index + 1 < value.length && value[index + 1].isLowSurrogate()) index + 2 else index + 1
            value.substring(index, end).encodeToByteArray().forEach { out.add(it) }
            index = end
        }
        return out.toByteArray().decodeToString()
    }
}

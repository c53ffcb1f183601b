package com.velnoro.music.platform

import java.io.ByteArrayOutputStream

object AudioHeaderSniffer {

    /** File-name helpers for track locations. */
    object TrackFileNames {

        /**
         * Decodes `%XX` escapes; the escaped bytes are read as UTF-8 together, so "%C3%A9" becomes
         * one character. A '%' not followed by two hex digits stays as it is, and '+' is kept.
         */
        fun decodePercentEncoding(value: String): String {
            if (!value.contains('%')) return value
            val out = ByteArrayOutputStream(value.length)
            var index = 0
            while (index < value.length) {
                val ch = value[index]
                if (ch == '%' && index + 3 <= value.length) {
                    val code = value.substring(index + 1, index + 3).toIntOrNull(16)
                    if (code != null) {
                        out.write(code)
                        index += 3
                        continue
                    }
                }
                // A surrogate pair is written as one character.
                val end = index + Character.charCount(value.codePointAt(index))
                out.write(value.substring(index, end).toByteArray(Charsets.UTF_8))
                index = end
            }
            return out.toByteArray().decodeToString()
        }
    }
}

/*
 * Cleans imported text in order: strip NULs and trim, undo likely mis-decoding, drop control
 * characters, trim again, then NFC-normalize. The repair step re-encodes the text in Latin-1 and
 * then Windows-1252, reads the bytes back as UTF-8, and keeps the first candidate that
 * isBetterDecoding accepts.
 */
package com.velnoro.app.data.file

import java.nio.CharBuffer
import java.nio.charset.Charset
import java.text.Normalizer

/**
* Sanitizes text by removing disallowed characters (NULL and control chars)
* and repairing common mojibake sequences caused by UTF-8 bytes being
* decoded as Latin-1/Windows-1252.
*/
object TextSanitizer {
    fun sanitize(text: String): String {
        val cleaned = text
            .replace("\u0000", "")
            .trim()

        // Text that is empty after trimming returns early, skipping repair and normalization.
        if (cleaned.isEmpty()) return cleaned

        val repaired = repairEncoding(cleaned)
        val filtered = buildString(repaired.length) {
            for (ch in repaired) {
                // Newline, tab and carriage return are kept so multi-line text keeps its layout.
                if (ch.isISOControl() && ch !in setOf('\n', '\t', '\r')) continue
                append(ch)
            }
        }.trim()

        return Normalizer.normalize(filtered, Normalizer.Form.NFC)
    }

    private fun repairEncoding(text: String): String {
        val looksBroken = text.contains('\uFFFD') ||
            text.contains("Ã") ||
            text.contains("Â") ||
            text.contains("â") ||
            text.any { it in '\u00C0'..'\u00FF' }

        if (!looksBroken) return text

        val latin1 = decodeBytes(text, Charsets.ISO_8859_1)
        // Example: "Ã©" re-encodes to bytes C3 A9, which read back as "é". A genuine "é" gives
        // byte E9, which is invalid UTF-8, so U+FFFD appears and the candidate is rejected.
        if (latin1 != null && latin1 != text && isBetterDecoding(text, latin1)) {
            return latin1
        }

        // Windows-1252 can encode characters such as the euro sign that Latin-1 cannot; for those,
        // decodeBytes returns null on the first attempt.
        val windows1252 = decodeBytes(text, Charset.forName("windows-1252"))
        if (windows1252 != null && windows1252 != text && isBetterDecoding(text, windows1252)) {
            return windows1252
        }

        return text
    }

    private fun decodeBytes(text: String, charset: Charset): String? {
        return runCatching {
            Charsets.UTF_8.decode(charset.newEncoder().encode(CharBuffer.wrap(text))).toString()
        }.getOrNull()
    }

    private fun isBetterDecoding(original: String, candidate: String): Boolean {
        if (candidate.contains('\uFFFD')) return false

        val originalHasCjk = containsCjk(original)
        val candidateHasCjk = containsCjk(candidate)
        // Gaining kana or CJK ideographs counts as a fix even if marker characters remain.
        if (candidateHasCjk && !originalHasCjk) return true

        val hasMojibake = candidate.contains("Ã") || candidate.contains("Â") || candidate.contains("â")
        return !hasMojibake
    }

    private fun containsCjk(text: String): Boolean =
        text.any { it in '\u3040'..'\u30FF' || it in '\u4E00'..'\u9FFF' }
}

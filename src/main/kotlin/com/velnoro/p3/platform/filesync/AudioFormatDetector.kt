package com.velnoro.p3.platform.filesync

/** Tells an audio file's format from its first bytes, whatever its name says. */
object AudioFormatDetector {

    /**
     * The file extension of the format whose signature [header] starts with ("wav", "aiff", "flac",
     * "ogg", "m4a", "mp4", "mp3", "aac"), or null when no signature matches.
     */
    fun detectFormat(header: ByteArray): String? = when {
        header.startsWith("RIFF") && header.hasAscii(8, "WAVE") -> "wav"
        header.startsWith("FORM") && (header.hasAscii(8, "AIFF") || header.hasAscii(8, "AIFC")) -> "aiff"
        header.startsWith("fLaC") -> "flac"
        header.startsWith("OggS") -> "ogg"
        header.hasAscii(4, "ftyp") -> if (header.hasAscii(8, "M4A") || header.hasAscii(8, "M4B")) "m4a" else "mp4"
        header.startsWith("ID3") -> "mp3"
        header.size >= 2 && header.u(0) == 0xFF && header.u(1) and 0xF6 == 0xF0 -> "aac"
        header.size >= 2 && header.u(0) == 0xFF && header.u(1) and 0xE0 == 0xE0 -> "mp3"
        else -> null
    }

    /**
     * The length in bytes of an ID3v2 tag at the start of [header] (its 10-byte header, the
     * synchsafe size and a footer when flagged), or null when [header] does not start with one.
     */
    fun getId3TagSize(header: ByteArray): Long? {
        if (header.size < 10 || !header.startsWith("ID3")) return null
        val sizeBytes = (6..9).map { header.u(it) }
        if (sizeBytes.any { it and 0x80 != 0 }) return null
        val size = sizeBytes.fold(0L) { total, byte -> (total shl 7) or byte.toLong() }
        val footer = if (header.u(5) and 0x10 != 0) 10L else 0L
        return 10L + size + footer
    }

    private fun ByteArray.u(index: Int): Int = this[index].toInt() and 0xFF

    private fun ByteArray.startsWith(text: String): Boolean = hasAscii(0, text)

    private fun ByteArray.hasAscii(offset: Int, text: String): Boolean =
        size >= offset + text.length && text.indices.all { this[offset + it] == text[it].code.toByte() }
}

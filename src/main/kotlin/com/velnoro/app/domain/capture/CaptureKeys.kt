/*
 * Builds stable identity keys for captured tracks: a versioned text key taken from the ISRC or
 * from normalized artist, title and remix, then hashed with SHA-256 into lowercase hex.
 */
package com.velnoro.app.domain.capture

import com.velnoro.domain.merge.normalizeText
import com.velnoro.p3.logging.Sha256

internal object CaptureKeys {
    fun logicalKeyHash(logicalKey: String): String {
        require(logicalKey.isNotBlank()) { "logicalKey must not be blank" }
        return Sha256.sha256Text(logicalKey).toHex()
    }

    fun metadataKey(
        artistName: String,
        songTitle: String?,
        queryRemix: String?,
        isrc: String?,
    ): String {
        val normalizedIsrc = isrc?.trim()?.uppercase().orEmpty()
        // A non-blank ISRC takes priority over all metadata, so " abc123 " gives "v1|isrc|ABC123"
        // whatever the artist or title.
        if (normalizedIsrc.isNotEmpty()) return "v1|isrc|$normalizedIsrc"
        val artist = artistName.trim().lowercase().ifBlank { "unknown" }
        return "v1|meta|$artist|${normalizeText(songTitle.orEmpty())}|${normalizeText(queryRemix.orEmpty())}"
    }

    fun metadataHash(
        artistName: String,
        songTitle: String?,
        queryRemix: String?,
        isrc: String?,
    ): String = logicalKeyHash(metadataKey(artistName, songTitle, queryRemix, isrc))

    private fun ByteArray.toHex(): String = joinToString("") { it.toHexByte() }

    /**
     * Masking with 0xFF maps negative bytes to 0..255 and padding keeps two digits, so byte -1
     * gives "ff" and 5 gives "05".
     */
    private fun Byte.toHexByte(): String = toInt().and(0xFF).toString(16).padStart(2, '0')
}

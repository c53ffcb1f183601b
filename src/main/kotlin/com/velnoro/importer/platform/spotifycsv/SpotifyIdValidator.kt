package com.velnoro.importer.platform.spotifycsv

object SpotifyIdValidator {
    private val TRACK_ID_PATTERN = Regex("^[A-Za-z0-9]{22}$")

    /**
     * Returns the trimmed Spotify track id (22 alphanumeric characters) when [s]
     * is a raw id, or null when the input is empty, blank, contains a colon,
     * or is not recognizable as a Spotify track id.
     */
    fun normalizeId(s: String): String? {
        val trimmed = s.trim()
        if (trimmed.isEmpty()) return null
        // Rejects URI forms such as `spotify:track:<id>`; only a bare id is accepted.
        if (':' in trimmed) return null
        // Exactly 22 ASCII letters or digits, checked after trimming surrounding whitespace.
        return if (trimmed.matches(TRACK_ID_PATTERN)) trimmed else null
    }
}

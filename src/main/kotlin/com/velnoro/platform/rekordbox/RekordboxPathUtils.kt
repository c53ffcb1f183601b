/*
 * Sorts path strings into local file paths or remote URIs, and turns a URI scheme prefix into a
 * display name. A blank string is neither local nor remote. Any other string that does not look
 * local counts as remote.
 */
package com.velnoro.platform.rekordbox

object RekordboxPathUtils {
    private val cuePlaylistNames = setOf("CUE Analysis Playlist")
    private val schemePrefixes = listOf(
        "soundcloud:",
        "tidal:",
        "beatport:",
        "beatsource:",
        "applemusic:",
        "spotify:",
    )

    fun isLocalFilePath(path: String): Boolean {
        if (path.isBlank()) return false
        // Backslashes are turned into slashes first, so Windows paths match the same checks as
        // slash paths.
        val normalized = path.replace('\\', '/')
        return when {
            normalized.startsWith("file://", ignoreCase = true) -> true
            normalized.startsWith('/') -> true
            // For example, "C:\Music\a.mp3" becomes "C:/Music/a.mp3" and matches the drive-letter
            // pattern.
            normalized.matches(Regex("^[A-Za-z]:/.*")) -> true
            else -> false
        }
    }

    fun isRemoteUri(path: String): Boolean {
        if (path.isBlank()) return false
        return !isLocalFilePath(path)
    }

    fun sourceDisplayName(scheme: String): String {
        // The key is the text before the first colon, lowercased: "tidal:123" gives "tidal" and
        // then "Tidal". An unknown key is returned with its first letter capitalised, so "foo:1"
        // gives "Foo".
        val key = scheme.substringBefore(':', "").lowercase()
        return when (key) {
            "spotify" -> "Spotify"
            "applemusic" -> "Apple Music"
            "soundcloud" -> "SoundCloud"
            "tidal" -> "Tidal"
            "beatsource" -> "Beatsource"
            "beatport" -> "Beatport"
            else -> key.replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }
        }
    }

    /**
     * The match is exact and case-sensitive.
     */
    fun isCuePlaylist(name: String): Boolean = name in cuePlaylistNames
}

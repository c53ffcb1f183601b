/*
 * Converts between Rekordbox folder-path strings and typed streaming-track records. parse matches
 * the path against a fixed prefix table, takes the text after the last colon as the platform track
 * id, and copies the platform, companion source type and optional native source type from the
 * matched entry. buildTrackUri and getPlatformCode go the other way, but only for SoundCloud;
 * every other platform gives null.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.SourceType

data class RekordboxStreamingUri(
    val rawFolderPath: String,
    val platform: StreamingPlatform,
    val companionSourceType: SourceType,
    val nativePlatformType: SourceType?,
    val trackIdAtPlatform: String,
) {
    companion object {
        fun getPlatformCode(platform: StreamingPlatform): Int? = when (platform) {
            StreamingPlatform.SoundCloud -> 19
            else -> null
        }

        fun buildTrackUri(platform: StreamingPlatform, trackId: String): String? {
            // Trimming comes before the blank check, so "  " gives null and " 123 " gives
            // "soundcloud:tracks:123".
            val normalizedId = trackId.trim()
            if (normalizedId.isBlank()) return null

            return when (platform) {
                StreamingPlatform.SoundCloud -> "soundcloud:tracks:$normalizedId"
                else -> null
            }
        }

        fun parse(rawFolderPath: String?): RekordboxStreamingUri? {
            if (rawFolderPath.isNullOrBlank()) return null

            // The first matching prefix wins. startsWith is case-sensitive, so "SoundCloud:..."
            // matches no entry and parse returns null.
            val spec = prefixSpecs.firstOrNull { rawFolderPath.startsWith(it.prefix) }
                ?: return null

            // Everything after the last colon is the id: "soundcloud:tracks:123" gives "123",
            // while a bare "tidal:" gives "" and is rejected below.
            val trackId = rawFolderPath
                .substringAfterLast(':', missingDelimiterValue = "")
            if (trackId.isBlank()) return null

            return RekordboxStreamingUri(
                rawFolderPath = rawFolderPath,
                platform = spec.platform,
                companionSourceType = spec.companion,
                nativePlatformType = spec.native,
                trackIdAtPlatform = trackId,
            )
        }

        private data class PrefixSpec(
            val prefix: String,
            val platform: StreamingPlatform,
            val companion: SourceType,
            val native: SourceType?,
        )

        /**
         * A null native type marks a platform with no direct source of its own, so resolveStatuses
         * always blocks its tracks.
         */
        private val prefixSpecs = listOf(
            PrefixSpec("soundcloud:", StreamingPlatform.SoundCloud, SourceType.RekordboxSoundcloud, SourceType.Soundcloud),
            PrefixSpec("tidal:", StreamingPlatform.Tidal, SourceType.RekordboxTidal, SourceType.Tidal),
            PrefixSpec("beatport:", StreamingPlatform.Beatport, SourceType.RekordboxBeatport, null),
            PrefixSpec("beatsource:", StreamingPlatform.Beatsource, SourceType.RekordboxBeatsource, null),
        )
    }
}

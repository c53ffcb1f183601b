package com.velnoro.streaming.domain.playback

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.platform.spotify.models.SpotifyIdentifiers

/**
 * Builds the prioritised list of playback candidates for an [EntangledTrack].
 *
 * Ordering:
 *   1. Local file (playable)
 *   2. Bandcamp streaming_url (playable)
 *   3. OpenSubsonic server stream (playable)
 *   4. Web direct stream URL (playable)
 *   5. SoundCloud URL (overlay)
 *   6. Rekordbox SoundCloud (overlay)
 *   7. Rekordbox TIDAL (overlay)
 *   8. YouTube video ID (overlay)
 *   9. Spotify ID (overlay)
 *   10. TIDAL ID (overlay)
 *   11. Apple Music catalog ID (overlay)
 *   12. In-app web window
 *   13. External-open fallbacks
 */
class PlaybackResolver {

    /**
     * Appends in priority order, one candidate per matching source per step, so one source can
     * yield several candidates (for example an overlay and an external-open row). A track with no
     * sources gives an empty list.
     */
    fun buildCandidates(track: EntangledTrack): List<PlaybackCandidate> {
        val candidates = mutableListOf<PlaybackCandidate>()

        // 1. Local file
        track.sources.filter { it.source is Source.File }.forEach { ts ->
            val path = ts.idAtSource.removePrefix("file://").removePrefix("file:").trim()
            if (path.isNotEmpty()) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.LocalFile, path))
        }

        // 2. Bandcamp streaming_url; full-access-only tracks get an empty url
        track.sources.filter { it.source is Source.Bandcamp }.forEach { ts ->
            val url = ts.getMetadataWithKey("streaming_url")
                ?: ts.getMetadataWithKey("bandcamp_full_access_only")?.let { "" }
            // streaming_url wins. Otherwise the full-access flag yields an empty url. With neither
            // key there is no candidate, and Bandcamp never gets an external-open row.
            if (url != null) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.BandcampStream, url))
        }

        // 3. OpenSubsonic
        track.sources.filter { it.source is Source.OpenSubsonic }.forEach { ts ->
            if (ts.idAtSource.isNotBlank()) {
                // The raw id, not a url, is the payload here.
                candidates.add(PlaybackCandidate(ts, PlaybackMechanism.SubsonicStream, ts.idAtSource))
            }
        }

        // 4. Web direct stream URL
        track.sources.filter { it.source is Source.Web }.forEach { ts ->
            ts.getMetadataWithKey("web_audio_url")
                ?.takeIf { it.isNotBlank() }
                ?.let { url -> candidates.add(PlaybackCandidate(ts, PlaybackMechanism.WebAudio, url)) }
        }

        // 5. SoundCloud
        track.sources.filter { it.source is Source.Soundcloud }.forEach { ts ->
            val url = ts.getMetadataWithKey("url")?.takeIf { it.isNotBlank() }
                ?: ts.idAtSource.toLongOrNull()?.let { "https://api.soundcloud.com/tracks/$it" }
            if (url != null) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.SoundcloudOverlay, url))
        }

        // 6. Rekordbox SoundCloud
        track.sources.filter { it.source is Source.RekordboxSoundcloud }.forEach { ts ->
            val id = ts.idAtSource.substringAfterLast(":", "").takeIf { it.isNotBlank() }
            // An id with no ':' yields "" and is dropped. "a:b:42" gives "42".
            if (id != null) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.RekordboxSoundcloudOverlay, id))
        }

        // 7. Rekordbox TIDAL
        track.sources.filter { it.source is Source.RekordboxTidal }.forEach { ts ->
            val id = ts.idAtSource.substringAfterLast(":", "").takeIf { it.isNotBlank() }
            if (id != null) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.RekordboxTidalOverlay, id))
        }

        // 8. YouTube
        track.sources.filter { it.source is Source.YouTube }.forEach { ts ->
            if (ts.idAtSource.isNotBlank()) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.YoutubeOverlay, ts.idAtSource))
        }

        // 9. Spotify
        track.sources.filter { it.source is Source.Spotify || it.source is Source.SpotifyCsv }
            .forEach { ts ->
                if (hasValidSpotifyId(ts)) {
                    // SpotifyCsv sources get an overlay here but are excluded from the web window
                    // below.
                    candidates.add(PlaybackCandidate(ts, PlaybackMechanism.SpotifyOverlay, ts.idAtSource))
                }
            }

        // 10. TIDAL
        track.sources.filter { it.source is Source.Tidal }.forEach { ts ->
            if (ts.idAtSource.isNotBlank()) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.TidalOverlay, ts.idAtSource))
        }

        // 11. Apple Music (catalog ids only; URL-only sources fall through to external open)
        track.sources.filter { it.source is Source.AppleMusic }.forEach { ts ->
            val catalogId = appleMusicId(ts)
            // Only digit-only ids reach the overlay. Other Apple Music sources go to external open
            // instead.
            if (catalogId != null) {
                candidates.add(PlaybackCandidate(ts, PlaybackMechanism.AppleMusicOverlay, catalogId))
            }
        }

        // 12. In-app web window for the remaining sources that carry a url;
        // Spotify sources additionally need a valid track id.
        track.sources.filter { ts ->
            val isSeamMechanism = ts.source is Source.Rekordbox || ts.source is Source.File ||
                ts.source is Source.Discogs || ts.source is Source.Bandcamp ||
                ts.source is Source.SpotifyCsv || ts.source is Source.OpenSubsonic ||
                ts.source is Source.Web || ts.source is Source.AppleMusic
            // These kinds never get a web window, whatever metadata they carry.
            if (isSeamMechanism) false else {
                if (ts.source is Source.Spotify) hasValidSpotifyId(ts) else true
            }
        }.forEach { ts ->
            val url = ts.getMetadataWithKey("url")
            if (url != null) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.WebWindow, url))
        }

        // 13. External-open fallbacks (open in browser)
        track.sources.forEach { ts ->
            val url = externalOpenUrl(ts)
            // Every source is checked, and the kinds that map to null add nothing.
            if (url != null) candidates.add(PlaybackCandidate(ts, PlaybackMechanism.ExternalOpen, url))
        }

        // Callers taking the first element get the highest-priority mechanism.
        return candidates
    }

    /** Build candidates for a single source (convenience wrapper). */
    fun findCandidate(source: TrackSource): PlaybackCandidate? {
        // Wraps the single source in a throwaway track so it goes through the same ordering. The
        // result is null when no step matches.
        val stub = EntangledTrack(
            trackId = -1L,
            sources = listOf(source),
            trackInfo = emptyTrackInfo,
            tags = emptyList(),
            albums = emptyList(),
        )
        return buildCandidates(stub).firstOrNull()
    }

    /**
     * Case-insensitive substring check, so any string containing either host counts.
     */
    private fun isAppleMusicUrl(raw: String): Boolean {
        val lower = raw.lowercase()
        return lower.contains("music.apple.com") || lower.contains("itunes.apple.com")
    }

    /** Catalog id when the trimmed id is made of digits only. */
    private fun appleMusicId(source: TrackSource): String? {
        val raw = source.idAtSource.trim()
        return when {
            // "  1440 " gives "1440", while "id1440" gives null. isDigit also accepts non-ASCII
            // digits.
            raw.isNotBlank() && raw.all { it.isDigit() } -> raw
            else -> null
        }
    }

    // Local Spotify uris are not valid track ids.
    private fun hasValidSpotifyId(source: TrackSource): Boolean =
        source.idAtSource.isNotBlank() && !SpotifyIdentifiers.isLocalUri(source.idAtSource)

    // null means the source has no external-open row.
    private fun externalOpenUrl(source: TrackSource): String? = when (source.source) {
        is Source.File, is Source.Bandcamp -> null // playable mechanisms handle these
        is Source.Spotify, is Source.SpotifyCsv ->
            source.idAtSource.takeIf { hasValidSpotifyId(source) }
        is Source.Soundcloud ->
            source.getMetadataWithKey("url")?.takeIf { it.isNotBlank() }
        is Source.Tidal -> source.idAtSource.takeIf { it.isNotBlank() }
        is Source.AppleMusic -> when {
            // Catalog ids get no external row, so they are not offered twice.
            appleMusicId(source) != null -> null // handled by AppleMusicOverlay
            else -> source.getMetadataWithKey("url")?.takeIf { it.isNotBlank() }
                ?: source.idAtSource.takeIf { isAppleMusicUrl(it) }
        }
        is Source.RekordboxTidal -> source.idAtSource.substringAfterLast(":", "").takeIf { it.isNotBlank() }
        is Source.RekordboxSoundcloud, is Source.RekordboxBeatport,
        is Source.RekordboxBeatsource, is Source.Rekordbox -> null
        is Source.YouTube -> source.idAtSource.takeIf { it.isNotBlank() }
        is Source.Discogs -> source.getMetadataWithKey("url")?.takeIf { it.isNotBlank() }
        is Source.ITunes -> null
        is Source.OpenSubsonic -> null // handled by SubsonicStream
        is Source.Web ->
            source.getMetadataWithKey("url")?.takeIf { it.isNotBlank() }
        is Source.Tangle, is Source.Vinyl -> null
    }

    companion object {
        /**
         * The class holds no fields, so one shared instance serves every caller.
         */
        val instance: PlaybackResolver = PlaybackResolver()
    }
}

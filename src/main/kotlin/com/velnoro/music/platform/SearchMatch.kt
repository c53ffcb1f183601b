/*
 * Each variant below fixes its sourceType to one SourceType constant, so callers can branch on
 * either the sealed subtype or sourceType. matchInfo stays null unless a variant overrides it,
 * either by taking it as a constructor value or by building it from a platform payload, as the
 * Apple Music and Bandcamp variants do.
 */
package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

/**
 * Result of a search matching operation, containing a platform and its track identifier.
 */
sealed interface SearchMatch {
    val sourceType: SourceType

    /** Track metadata of the match, or null if none is known. */
    val matchInfo: MatchInfo?
        get() = null

    /**
     * isrc and releaseDate default to null, so BandcampMatch's four-argument construction leaves
     * them unset.
     */
    @Serializable
    data class MatchInfo(
        val title: String?,
        val artist: String?,
        val durationSeconds: Long?,
        val album: String?,
        val isrc: String? = null,
        val releaseDate: String? = null,
    )

    data class PlainTextMatch(
        val source: Source.OpenSubsonic,
        val songId: String,
        override val matchInfo: MatchInfo?,
        val coverRef: String?,
    ) : SearchMatch {
        override val sourceType: SourceType = SourceType.OpenSubsonic
    }

    data class SpotifyMatch(
        val trackId: String,
        val albumCoverUrl: String?,
        override val matchInfo: MatchInfo?,
    ) : SearchMatch {
        override val sourceType: SourceType = SourceType.Spotify
    }

    /**
     * This is the Soundcloud variant, and unlike the String ids elsewhere its trackId is a Long.
     * artworkUrl and matchInfo default to null, so an id and a permalink are enough to build one.
     */
    data class SearchMatchEntry(
        val trackId: Long,
        val permalinkUrl: String,
        val artworkUrl: String? = null,
        override val matchInfo: MatchInfo? = null,
    ) : SearchMatch {
        override val sourceType: SourceType = SourceType.Soundcloud
    }

    data class AppleMusicResult(val match: AppleMusicMatch) : SearchMatch {
        override val sourceType: SourceType = SourceType.AppleMusic
        /**
         * This is computed once when the instance is constructed, not on each read. Integer
         * division truncates, so 215999 ms becomes 215 s, and a null trackTimeMillis stays null.
         */
        override val matchInfo: MatchInfo = match.run {
            MatchInfo(
                title = trackName,
                artist = artistName,
                durationSeconds = trackTimeMillis?.let { it / 1000 },
                album = collectionName,
                isrc = isrc,
                releaseDate = releaseDate,
            )
        }
    }

    data class YouTubeMatch(
        val url: String,
        val thumbnailUrl: String?,
        override val matchInfo: MatchInfo?,
    ) : SearchMatch {
        /** Extracts the video id from the `v=` query parameter of [url], or null if absent. */
        fun videoId(): String? {
            val start = url.indexOf("v=").takeIf { it >= 0 }?.plus(2) ?: return null
            return url.substring(start).substringBefore('&')
        }

        override val sourceType: SourceType = SourceType.YouTube
    }

    /** A Bandcamp match identified by its [webUrl]; [track] holds the track's metadata, if any. */
    data class BandcampMatch(
        val webUrl: String,
        val track: BandcampTrackMatch?,
    ) : SearchMatch {
        override val sourceType: SourceType = SourceType.Bandcamp
        /**
         * The arguments map name, bandName, durationSeconds and album to title, artist, duration
         * and album. A null track yields a null matchInfo.
         */
        override val matchInfo: MatchInfo? = track?.let { MatchInfo(it.name, it.bandName, it.durationSeconds, it.album) }
    }

    data class TidalMatch(
        val trackId: String,
        val albumCoverUrl: String?,
        override val matchInfo: MatchInfo?,
    ) : SearchMatch {
        override val sourceType: SourceType = SourceType.Tidal
    }

    /** A Discogs match identified by its [releaseUrl]. */
    data class DiscogsMatch(
        val releaseUrl: String,
        override val matchInfo: MatchInfo?,
    ) : SearchMatch {
        override val sourceType: SourceType = SourceType.Discogs
    }

}

package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.AppleMusicMatch
import com.velnoro.music.platform.BandcampTrackMatch
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata

/**
 * Maps a stored match id plus optional cached metadata back to a platform SearchMatch; source
 * types without a branch yield null.
 */
object MatchFinder
{
    fun findMatch(type: SourceType, s: String, metadata: TrackMetadata?): SearchMatch? = when (type)
    {
        SourceType.Spotify -> SearchMatch.SpotifyMatch(
            trackId = s,
            artwork = metadata?.albumCoverUrl,
            matchedTrack = metadata?.let { meta ->
                SearchMatch.MatchInfo(title = meta.title, artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() }, durationSeconds = meta.durationSeconds, album = meta.album, releaseDate = meta.releaseDate)
            }
        )
        SourceType.YouTube -> SearchMatch.YouTubeMatch(
            videoId = toYoutubeUrl(s),
            artwork = metadata?.albumCoverUrl,
            matchedTrack = metadata?.let { meta ->
                SearchMatch.MatchInfo(title = meta.title, artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() }, durationSeconds = meta.durationSeconds, album = meta.album, releaseDate = meta.releaseDate)
            }
        )
        SourceType.Tidal -> SearchMatch.TidalMatch(
            trackId = s,
            artwork = metadata?.albumCoverUrl,
            matchedTrack = metadata?.let { meta ->
                SearchMatch.MatchInfo(title = meta.title, artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() }, durationSeconds = meta.durationSeconds, album = meta.album, releaseDate = meta.releaseDate)
            }
        )
        SourceType.AppleMusic -> {
            val matchInfo = metadata?.let { meta ->
                SearchMatch.MatchInfo(
                    title = meta.title,
                    artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() },
                    durationSeconds = meta.durationSeconds,
                    album = meta.album,
                    releaseDate = meta.releaseDate
                )
            }
            SearchMatch.AppleMusicResult(
                appleMusicMatch = AppleMusicMatch(
                    trackId = s.toLongOrNull(),
                    artist = matchInfo?.artist,
                    album = matchInfo?.album,
                    track = matchInfo?.title,
                    link = toAppleMusicUrl(s),
                    artworkUrl = metadata?.albumCoverUrl
                )
            )
        }
        SourceType.Bandcamp -> {
            // A non-numeric id falls back to 0, which the branch below treats as no id.
            val trackId = s.toLongOrNull() ?: 0L
            SearchMatch.BandcampMatch(
                matchId = s,
                bandcampTrack = metadata?.let {
                    BandcampTrackMatch(
                        streamUrl = it.title ?: "",
                        bandUrl = it.artists.firstOrNull() ?: "",
                        itemUrl = "t",
                        itemId = 0L,
                        trackId = trackId,
                        band = 0L,
                        title = null,
                        art = it.albumCoverUrl,
                        durationSeconds = it.durationSeconds,
                        album = it.album
                    )
                } ?: if (trackId != 0L) {
                    BandcampTrackMatch(
                        streamUrl = "",
                        bandUrl = "",
                        itemUrl = "t",
                        itemId = 0L,
                        trackId = trackId,
                        band = 0L,
                        title = null,
                        art = null,
                        durationSeconds = null,
                        album = null
                    )
                } else null
            )
        }
        SourceType.Discogs -> SearchMatch.DiscogsMatch(
            matchId = s,
            matchedTrack = metadata?.let { meta ->
                SearchMatch.MatchInfo(title = meta.title, artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() }, durationSeconds = meta.durationSeconds, album = meta.album, releaseDate = meta.releaseDate)
            }
        )
        SourceType.Soundcloud -> {
            val id = s.toLongOrNull()
            // Non-numeric ids and 0 produce no match at all, so callers get null instead of an
            // entry with an unusable id.
            if (id == null || id == 0L) null else
                SearchMatch.SearchMatchEntry(
                    trackId = id,
                    permalinkUrl = soundcloudUrl(id),
                    artwork = metadata?.albumCoverUrl,
                    matchedTrack = metadata?.let { meta ->
                        SearchMatch.MatchInfo(title = meta.title, artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() }, durationSeconds = meta.durationSeconds, album = meta.album, releaseDate = meta.releaseDate)
                    }
                )
        }
        else -> null
    }

    private fun toYoutubeUrl(s: String): String = if (s.startsWith("http")) s else "https://youtube.com/watch?v=$s"

    private fun toAppleMusicUrl(s: String): String? = s.toLongOrNull()?.let { "https://music.apple.com/song/$it" }

    fun soundcloudUrl(trackId: Long): String = "https://api.soundcloud.com/tracks/$trackId"

    // The shared trim and blank check at the end means a blank URL from any branch comes back as
    // null.
    fun getArtworkUrl(match: SearchMatch): String? = when (match)
    {
        is SearchMatch.SpotifyMatch -> match.artworkUrl()
        is SearchMatch.TidalMatch -> match.artworkUrl()
        is SearchMatch.AppleMusicResult -> match.appleMusicMatch().bestArtworkUrl
        is SearchMatch.BandcampMatch -> match.bandcampTrack()?.imageId()?.trim()?.takeIf { it.isNotBlank() }
            ?: match.bandcampTrack()?.let { com.velnoro.p3.platform.coverUrl(it.artId()) }
        is SearchMatch.SearchMatchEntry -> match.artworkUrl()
        is SearchMatch.DiscogsMatch -> null
        is SearchMatch.YouTubeMatch -> match.artworkUrl()?.trim()?.takeIf { it.isNotBlank() }
            ?: match.matchId()?.let { youtubeThumbnailUrl(it) }
        is SearchMatch.PlainTextMatch -> match.artworkUrl()
    }?.trim()?.takeIf { it.isNotBlank() }

    /** Predictable "hqdefault.jpg" thumbnail URL from a YouTube video id. */
    fun youtubeThumbnailUrl(videoId: String): String? =
        videoId.trim().takeIf { it.isNotEmpty() }?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" }

    fun getMatchId(match: SearchMatch): String? = when (match)
    {
        is SearchMatch.SpotifyMatch -> match.matchId()
        is SearchMatch.TidalMatch -> match.matchId()
        is SearchMatch.AppleMusicResult -> match.appleMusicMatch().trackId?.toString()
        is SearchMatch.BandcampMatch -> match.bandcampTrack()?.trackId?.takeIf { it != 0L }?.toString() ?: match.matchId().takeIf { it.isNotBlank() }
        is SearchMatch.SearchMatchEntry -> match.trackId().takeIf { it != 0L }?.toString()
        is SearchMatch.DiscogsMatch -> match.matchId()
        is SearchMatch.YouTubeMatch -> match.matchId()
        is SearchMatch.PlainTextMatch -> match.matchId()
    }

    // Keeps only the first album's name, and a cover only when it is a URL item; other image kinds
    // give a null albumCoverUrl.
    fun toTrackMetadata(entangled: EntangledTrack): TrackMetadata {
        val info = entangled.trackInfo
        return TrackMetadata(
            title = info.title,
            artists = info.artists.map { it.name },
            album = entangled.albums.firstOrNull()?.info?.name,
            albumCoverUrl = (entangled.cover as? ImageItem.UrlItem)?.url,
            durationSeconds = info.duration?.toLong(),
            bpm = info.bpm,
            key = info.key,
            genres = info.genres.map { it.name },
            releaseDate = info.releaseDate?.toString(),
            label = info.recordLabel
        )
    }
}

/*
 * Converts between stored match identifiers and platform SearchMatch objects. findMatch rebuilds a
 * match from a SourceType, a stored id string and optional cached TrackMetadata. getMatchId and
 * getArtworkUrl read an id or a cover URL back out of a match. toTrackMetadata produces the
 * metadata that findMatch consumes. Wherever metadata is present, the artist list becomes one
 * comma-joined string, so ["A", "B"] gives "A, B" and an empty list gives "", which takeIf turns
 * into null.
 */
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
    // What s holds depends on type. It is a track id for Spotify and Tidal, an id or full URL for
    // YouTube, and a numeric id for Apple Music and Soundcloud. For Bandcamp and Discogs it is
    // stored directly as the web or release URL. A null metadata argument only leaves the info and
    // cover fields null; every branch except Soundcloud still returns a match.
    fun findMatch(type: SourceType, s: String, metadata: TrackMetadata?): SearchMatch? = when (type)
    {
        SourceType.Spotify -> SearchMatch.SpotifyMatch(
            trackId = s,
            albumCoverUrl = metadata?.albumCoverUrl,
            matchInfo = metadata?.let { meta ->
                SearchMatch.MatchInfo(title = meta.title, artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() }, durationSeconds = meta.durationSeconds, album = meta.album, releaseDate = meta.releaseDate)
            }
        )
        // The stored value can be a bare id or a URL, and toYoutubeUrl normalizes it either way.
        SourceType.YouTube -> SearchMatch.YouTubeMatch(
            url = toYoutubeUrl(s),
            thumbnailUrl = metadata?.albumCoverUrl,
            matchInfo = metadata?.let { meta ->
                SearchMatch.MatchInfo(title = meta.title, artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() }, durationSeconds = meta.durationSeconds, album = meta.album, releaseDate = meta.releaseDate)
            }
        )
        SourceType.Tidal -> SearchMatch.TidalMatch(
            trackId = s,
            albumCoverUrl = metadata?.albumCoverUrl,
            matchInfo = metadata?.let { meta ->
                SearchMatch.MatchInfo(title = meta.title, artist = meta.artists.joinToString(", ").takeIf { it.isNotBlank() }, durationSeconds = meta.durationSeconds, album = meta.album, releaseDate = meta.releaseDate)
            }
        )
        // MatchInfo is built first so that the AppleMusicMatch fields reuse its already-joined
        // artist string.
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
            // Both trackId and trackViewUrl depend on s parsing as a Long. A non-numeric s leaves
            // both of them null while the other fields are still filled.
            SearchMatch.AppleMusicResult(
                match = AppleMusicMatch(
                    trackId = s.toLongOrNull(),
                    artistName = matchInfo?.artist,
                    collectionName = matchInfo?.album,
                    trackName = matchInfo?.title,
                    trackViewUrl = toAppleMusicUrl(s),
                    artworkUrl100 = metadata?.albumCoverUrl
                )
            )
        }
        SourceType.Bandcamp -> {
            // A non-numeric id falls back to 0, which the branch below treats as no id.
            val trackId = s.toLongOrNull() ?: 0L
            SearchMatch.BandcampMatch(
                webUrl = s,
                track = metadata?.let {
                    // With metadata, a null title becomes "" and bandName takes only the first
                    // artist rather than the joined list. bandId and artId are always 0 here.
                    BandcampTrackMatch(
                        name = it.title ?: "",
                        bandName = it.artists.firstOrNull() ?: "",
                        type = "t",
                        bandId = 0L,
                        id = trackId,
                        artId = 0L,
                        imgId = null,
                        img = it.albumCoverUrl,
                        durationSeconds = it.durationSeconds,
                        album = it.album
                    )
                } ?: if (trackId != 0L) {
                    // Without metadata, a stub holding only the id is built when s was numeric.
                    // For example, "555" gives id 555 with empty names, while a URL with no
                    // metadata gives a null track.
                    BandcampTrackMatch(
                        name = "",
                        bandName = "",
                        type = "t",
                        bandId = 0L,
                        id = trackId,
                        artId = 0L,
                        imgId = null,
                        img = null,
                        durationSeconds = null,
                        album = null
                    )
                } else null
            )
        }
        // DiscogsMatch has no cover field, so getArtworkUrl always returns null for it.
        SourceType.Discogs -> SearchMatch.DiscogsMatch(
            releaseUrl = s,
            matchInfo = metadata?.let { meta ->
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
                    artworkUrl = metadata?.albumCoverUrl,
                    matchInfo = metadata?.let { meta ->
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
        is SearchMatch.SpotifyMatch -> match.albumCoverUrl
        is SearchMatch.TidalMatch -> match.albumCoverUrl
        is SearchMatch.AppleMusicResult -> match.match.bestArtworkUrl
        is SearchMatch.BandcampMatch -> match.track?.img?.trim()?.takeIf { it.isNotBlank() }
            ?: match.track?.let { com.velnoro.music.platform.artUrl(it.artId) }
        is SearchMatch.SearchMatchEntry -> match.artworkUrl
        is SearchMatch.DiscogsMatch -> null
        is SearchMatch.YouTubeMatch -> match.thumbnailUrl?.trim()?.takeIf { it.isNotBlank() }
            ?: match.videoId()?.let { youtubeThumbnailUrl(it) }
        is SearchMatch.PlainTextMatch -> match.coverRef
    }?.trim()?.takeIf { it.isNotBlank() }

    /** Predictable "hqdefault.jpg" thumbnail URL from a YouTube video id. */
    fun youtubeThumbnailUrl(videoId: String): String? =
        videoId.trim().takeIf { it.isNotEmpty() }?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" }

    // This reads back the value findMatch was given where one exists. Bandcamp prefers a nonzero
    // track id and falls back to a non-blank webUrl. A Soundcloud entry with trackId 0 yields
    // null. YouTube returns videoId() rather than the stored URL.
    fun getMatchId(match: SearchMatch): String? = when (match)
    {
        is SearchMatch.SpotifyMatch -> match.trackId
        is SearchMatch.TidalMatch -> match.trackId
        is SearchMatch.AppleMusicResult -> match.match.trackId?.toString()
        is SearchMatch.BandcampMatch -> match.track?.id?.takeIf { it != 0L }?.toString() ?: match.webUrl.takeIf { it.isNotBlank() }
        is SearchMatch.SearchMatchEntry -> match.trackId.takeIf { it != 0L }?.toString()
        is SearchMatch.DiscogsMatch -> match.releaseUrl
        is SearchMatch.YouTubeMatch -> match.videoId()
        is SearchMatch.PlainTextMatch -> match.songId
    }

    // Keeps only the first album's name, and a cover only when it is a URL item; other image kinds
    // give a null albumCoverUrl.
    fun toTrackMetadata(entangled: EntangledTrack): TrackMetadata {
        val info = entangled.trackInfo
        // Artists and genres are reduced to their names. releaseDate is kept as its string form,
        // and duration is converted with toLong().
        return TrackMetadata(
            title = info.title,
            artists = info.artists.map { it.name },
            album = entangled.albums.firstOrNull()?.info?.name,
            albumCoverUrl = (entangled.getCover() as? ImageItem.UrlItem)?.url,
            durationSeconds = info.duration?.toLong(),
            bpm = info.bpm,
            key = info.key,
            genres = info.genres.map { it.name },
            releaseDate = info.releaseDate?.toString(),
            recordLabel = info.recordLabel
        )
    }
}

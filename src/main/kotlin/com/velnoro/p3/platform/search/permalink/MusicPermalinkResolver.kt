package com.velnoro.p3.platform.search.permalink

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger
import com.velnoro.music.platform.AppleMusicMatch
import com.velnoro.music.platform.AppleMusicSearchResponse
import com.velnoro.music.platform.BandcampTrackMatch
import com.velnoro.music.platform.SearchMatch
import com.velnoro.p3.platform.matchcache.TrackMetadata
import com.velnoro.platform.search.permalink.*
import com.velnoro.p3.platform.youtube.parsing.VideoDescriptionParser
import com.velnoro.p3.platform.youtube.parsing.VideoTitleParser
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Resolves music permalinks into track metadata and search matches.
 */
class MusicPermalinkResolver(
    private val httpSource: HttpPermalinkSource,
    private val logger: Logger,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Returns null for anything but a track permalink and for sources without a branch here. Apple
    // Music and Tidal resolve through lookups or pages keyed by the parsed id. Bandcamp reads the
    // page and falls back to oEmbed. Spotify, YouTube and SoundCloud go through their oEmbed
    // endpoints, and only Spotify omits the format parameter.
    suspend fun resolveTrack(parsed: ParsedMusicPermalink): ResolvedMusicPermalink? {
        if (parsed.kind != MusicPermalinkKind.TRACK) return null
        return when (parsed.sourceType) {
            SourceType.AppleMusic -> resolveAppleMusicTrack(parsed)
            SourceType.Spotify -> resolveOEmbedTrack(parsed, "https://open.spotify.com/oembed", urlOnly = true)
            SourceType.YouTube -> resolveOEmbedTrack(parsed, "https://www.youtube.com/oembed")
            SourceType.Bandcamp -> resolveBandcampTrack(parsed)
            SourceType.Soundcloud -> resolveOEmbedTrack(parsed, "https://soundcloud.com/oembed")
            SourceType.Tidal -> resolveTidalTrack(parsed)
            else -> null
        }
    }

    /**
     * Resolve a full-album permalink to a single track permalink.
     */
    suspend fun albumTrackPermalink(parsed: ParsedMusicPermalink): ParsedMusicPermalink? {
        // Album permalinks are turned into a track permalink only when the album's page or lookup
        // yields a single track URL. Any other kind, source or failed lookup gives null.
        if (parsed.kind != MusicPermalinkKind.ALBUM) return null
        val trackPermalinkUrl = when (parsed.sourceType) {
            SourceType.AppleMusic -> resolveAppleAlbumTrackUrl(parsed)
            SourceType.Spotify -> resolveSpotifyAlbumTrackUrl(parsed)
            SourceType.Bandcamp -> {
                val body = httpSource.fetchBody(parsed.canonicalUrl, emptyMap()) ?: return null
                PermalinkMetadataParser.parseSingleTrack(body)?.trackUrl
            }
            else -> null
        } ?: return null
        // The URL is parsed again, so the result carries the same canonical form and id rules as a
        // directly pasted track link. A URL that does not parse as a TRACK is discarded.
        return MusicPermalinkParser.parse(trackPermalinkUrl)
            ?.takeIf { it.kind == MusicPermalinkKind.TRACK }
    }

    // The storefront is lowercased and defaults to "us", and it is used both as the lookup country
    // and in the rebuilt URL path. A parse failure here returns null without logging, unlike the
    // track resolver.
    private suspend fun resolveAppleAlbumTrackUrl(parsed: ParsedMusicPermalink): String? {
        val albumId = parsed.idAtSource?.takeIf { it.isNotBlank() } ?: return null
        val storefront = parsed.storefront?.lowercase() ?: "us"
        val lookupUrl = buildString {
            append("https://itunes.apple.com/lookup?id=")
            append(albumId.encodeURLParameter())
            append("&entity=song&country=")
            append(storefront.encodeURLParameter())
        }
        val body = httpSource.fetchBody(lookupUrl) ?: return null
        val response = runCatching {
            json.decodeFromString<AppleMusicSearchResponse>(body)
        }.getOrNull() ?: return null
        // With entity=song the lookup can return the album's own record alongside its songs, so
        // only entries with wrapperType "track" are kept.
        val tracks = response.results.filter { it.wrapperType == "track" }
        val trackId = tracks.mapNotNull { it.trackId }.singleOrNull() ?: return null
        return "https://music.apple.com/$storefront/album/$albumId?i=$trackId"
    }

    // Collects every track URL from music:song meta tags on the album page. Repeats of the same
    // URL count once after distinct, and the result is non-null only when exactly one distinct
    // track remains.
    private suspend fun resolveSpotifyAlbumTrackUrl(parsed: ParsedMusicPermalink): String? {
        val body = httpSource.fetchBody(parsed.canonicalUrl, emptyMap()) ?: return null
        val trackUrls = SPOTIFY_META_REGEX.findAll(body)
            .map { it.groupValues[1] }
            .distinct()
            .toList()
        return trackUrls.singleOrNull()
    }

    private suspend fun resolveAppleMusicTrack(parsed: ParsedMusicPermalink): ResolvedMusicPermalink? {
        // A missing or blank id stops resolution before any network call.
        val trackId = parsed.idAtSource?.takeIf { it.isNotBlank() } ?: return null
        val storefront = parsed.storefront?.lowercase() ?: "us"
        val lookupUrl = buildString {
            append("https://itunes.apple.com/lookup?id=")
            append(trackId.encodeURLParameter())
            append("&entity=song&country=")
            append(storefront.encodeURLParameter())
        }
        val body = httpSource.fetchBody(lookupUrl) ?: return null
        val response = runCatching {
            json.decodeFromString<AppleMusicSearchResponse>(body)
        }.getOrElse { error ->
            logger.warn("MusicPermalinkResolver") { "iTunes lookup parse failed for $trackId: ${error.message}" }
            return null
        }
        // Prefers an entry marked as a song or track and falls back to the first result of any
        // kind. An empty result list leaves track null, which the name check below rejects.
        val track = response.results.firstOrNull { it.kind == "song" || it.wrapperType == "track" }
            ?: response.results.firstOrNull()
        val trackName = track?.trackName?.trim().orEmpty()
        val artist = track?.artistName?.trim().orEmpty()
        // Both the track name and the artist must be non-empty after trimming, or the permalink is
        // treated as unresolvable.
        if (trackName.isEmpty() || artist.isEmpty()) return null
        val album = track?.collectionName?.trim()
        val coverUrl = (track?.artworkUrl100)?.trim()
        // Integer division truncates, so 215999 ms becomes 215 seconds.
        val durationSeconds = track?.trackTimeMillis?.let { it / 1000 }
        val year = track?.releaseDate

        val metadata = TrackMetadata(
            title = trackName,
            artists = listOf(artist),
            album = album,
            albumCoverUrl = coverUrl,
            durationSeconds = durationSeconds,
            releaseDate = year,
        )
        val appleMatch = AppleMusicMatch(
            trackId = trackId.toLongOrNull() ?: track?.trackId,
            collectionId = track?.collectionId,
            artistName = artist,
            collectionName = track?.collectionName,
            trackName = trackName,
            trackViewUrl = track?.trackViewUrl ?: parsed.canonicalUrl,
            previewUrl = track?.previewUrl,
            artworkUrl100 = track?.artworkUrl100,
            trackTimeMillis = track?.trackTimeMillis,
            releaseDate = track?.releaseDate,
        )
        val searchMatch = SearchMatch.AppleMusicResult(appleMatch)

        return ResolvedMusicPermalink(
            sourceType = SourceType.AppleMusic,
            idAtSource = (appleMatch.trackId ?: trackId.toLongOrNull())?.toString() ?: trackId,
            metadata = metadata,
            sourceMatch = searchMatch,
        )
    }

    private suspend fun resolveOEmbedTrack(
        parsed: ParsedMusicPermalink,
        endpoint: String,
        urlOnly: Boolean = false,
    ): ResolvedMusicPermalink? {
        // Spotify is sent only the url parameter. The other sources also get format=json.
        val params = if (urlOnly) {
            mapOf("url" to parsed.canonicalUrl)
        } else {
            mapOf("format" to "json", "url" to parsed.canonicalUrl)
        }
        val body = httpSource.fetchBody(endpoint, params = params) ?: return null
        val root = runCatching { json.parseToJsonElement(body).jsonObject }
            .getOrElse { error ->
                logger.warn("MusicPermalinkResolver") { "${parsed.sourceType} oEmbed parse failed: ${error.message}" }
                return null
            }
        var title = root.stringField("title").orEmpty()
        val authorName = root.stringField("author_name").orEmpty()
        // For YouTube this strips the " - Topic" style suffix. The untrimmed authorName is still
        // passed to the credit splitter as the channel title.
        var artist = trimSourceArtist(authorName, parsed.sourceType)

        val thumbnailUrl = root.stringField("thumbnail_url")

        // SoundCloud oEmbed titles can end in " by <artist>". For example, "Song by Band" with
        // artist "Band" becomes "Song". Other endings are left alone.
        if (parsed.sourceType == SourceType.Soundcloud && artist.isNotEmpty()) {
            val suffix = " by $artist"
            if (title.endsWith(suffix)) {
                title = title.removeSuffix(suffix).trim()
            }
        }

        // Only runs when the channel yields an artist. The split may replace both artist and title
        // with credits parsed from the video title.
        if (parsed.sourceType == SourceType.YouTube && artist.isNotEmpty()) {
            val split = splitYoutubeCredit(
                parsed.idAtSource.orEmpty(),
                title,
                authorName,
                artist,
            )
            artist = split.first
            title = split.second
        }

        // The Spotify page's Open Graph data fills in only the fields that are still empty. It
        // never overwrites a value that oEmbed supplied.
        if (parsed.sourceType == SourceType.Spotify && (artist.isEmpty() || title.isEmpty())) {
            val og = fetchOpenGraphMetadata(parsed.canonicalUrl)
            if (title.isEmpty()) title = og?.title.orEmpty()
            if (artist.isEmpty()) artist = og?.artist.orEmpty()
        }

        // Spotify is accepted with a title alone; other sources need both title and artist.
        if (parsed.sourceType == SourceType.Spotify && artist.isEmpty()) {
            if (title.isEmpty()) return null
        } else if (title.isEmpty() || artist.isEmpty()) {
            return null
        }
        // The embed HTML is kept because the SoundCloud track id is read from it, both for
        // idAtSource and for the search match.
        val html = root["html"]?.jsonPrimitive?.contentOrNull
        val idAtSource = resolveOEmbedIdAtSource(parsed, html) ?: return null
        val metadata = TrackMetadata(
            title = title,
            artists = listOfNotNull(artist.takeIf { it.isNotEmpty() }),
            albumCoverUrl = thumbnailUrl,
        )
        // Returns null when no match can be built. For SoundCloud this happens when no non-zero
        // numeric track id is found.
        val searchMatch = matchForParsedSource(parsed, idAtSource, metadata, html) ?: return null
        return ResolvedMusicPermalink(
            sourceType = parsed.sourceType,
            idAtSource = idAtSource,
            metadata = metadata,
            sourceMatch = searchMatch,
        )
    }

    private suspend fun resolveBandcampTrack(parsed: ParsedMusicPermalink): ResolvedMusicPermalink? {
        // A permalink that names a position inside an album is resolved only from that album page.
        // It returns directly and never falls back to oEmbed.
        parsed.albumTrackNumber?.let { position -> return resolveBandcampAlbumTrackAt(parsed, position) }
        // A failed fetch does not end resolution here. A null body or an unparseable page both
        // continue to the oEmbed fallback.
        val body = httpSource.fetchBody(parsed.canonicalUrl, emptyMap())
        val trackInfo = body?.let { PermalinkMetadataParser.parseTrackInfo(it) }
        if (trackInfo != null) {
            return buildBandcampResolved(trackInfo, parsed.canonicalUrl)
        }
        return resolveOEmbedTrack(parsed, "https://bandcamp.com/oembed")
    }

    private suspend fun resolveBandcampAlbumTrackAt(
        parsed: ParsedMusicPermalink,
        position: Int,
    ): ResolvedMusicPermalink? {
        // The query string is dropped so the plain album page is fetched.
        val albumUrl = parsed.canonicalUrl.substringBefore('?')
        val body = httpSource.fetchBody(albumUrl, emptyMap()) ?: return null
        val trackInfo = PermalinkMetadataParser.parseTrackAt(body, position) ?: return null
        val trackPermalink = MusicPermalinkParser.parse(trackInfo.trackUrl)
        // Prefers the track URL's canonical form when it parses as a permalink, otherwise the raw
        // URL from the album page.
        val canonicalUrl = trackPermalink?.canonicalUrl ?: trackInfo.trackUrl
        return buildBandcampResolved(trackInfo.identity, canonicalUrl)
    }

    // Builds the Bandcamp result from parsed page identity. Ids missing from the page become 0L in
    // the match.
    private fun buildBandcampResolved(
        trackInfo: BandcampTrackPageIdentity,
        canonicalUrl: String,
    ): ResolvedMusicPermalink {
        val metadata = TrackMetadata(
            title = trackInfo.title,
            artists = listOf(trackInfo.artist),
            album = trackInfo.album,
            albumCoverUrl = trackInfo.albumCoverUrl,
            durationSeconds = trackInfo.durationSeconds,
        )
        val searchMatch = BandcampTrackMatch(
            name = trackInfo.title,
            bandName = trackInfo.artist,
            type = "t",
            bandId = trackInfo.bandId ?: 0L,
            id = trackInfo.trackId ?: 0L,
            artId = trackInfo.artId ?: 0L,
            imgId = null,
            img = trackInfo.albumCoverUrl,
            durationSeconds = trackInfo.durationSeconds,
            album = trackInfo.album,
            albumId = trackInfo.albumId,
        ).let { track -> SearchMatch.BandcampMatch(canonicalUrl, track) }
        return ResolvedMusicPermalink(
            sourceType = SourceType.Bandcamp,
            idAtSource = trackInfo.trackId?.takeIf { it != 0L }?.toString() ?: canonicalUrl,
            metadata = metadata,
            sourceMatch = searchMatch,
            canonicalUrl = canonicalUrl,
        )
    }

    // Needs a non-blank Tidal track id. The page is fetched by that id first, and the parsed
    // canonical URL is the second attempt. The parsed page supplies every metadata field,
    // including the ISRC passed into the match.
    private suspend fun resolveTidalTrack(parsed: ParsedMusicPermalink): ResolvedMusicPermalink? {
        val trackId = parsed.idAtSource?.takeIf { it.isNotBlank() } ?: return null
        val trackPage = httpSource.fetchBody("https://tidal.com/track/$trackId", emptyMap())
            ?: httpSource.fetchBody(parsed.canonicalUrl, emptyMap())
            ?: return null
        val resolved = PermalinkResolver2.resolve(trackPage) ?: return null
        val metadata = TrackMetadata(
            title = resolved.title,
            artists = listOf(resolved.artist),
            album = resolved.album,
            albumCoverUrl = resolved.albumCoverUrl,
            durationSeconds = resolved.durationSeconds,
        )
        val searchMatch = SearchMatch.TidalMatch(
            trackId = trackId,
            albumCoverUrl = resolved.albumCoverUrl,
            matchInfo = SearchMatch.MatchInfo(
                title = resolved.title,
                artist = resolved.artist,
                durationSeconds = resolved.durationSeconds,
                album = resolved.album,
                isrc = resolved.isrc,
            ),
        )
        return ResolvedMusicPermalink(
            sourceType = SourceType.Tidal,
            idAtSource = trackId,
            metadata = metadata,
            sourceMatch = searchMatch,
        )
    }

    // Returns null when the fetch fails or when both the Open Graph title and artist are null or
    // blank. A result with just one of them is still returned.
    private suspend fun fetchOpenGraphMetadata(url: String): SpotifyOpenGraphMetadata? {
        val body = httpSource.fetchBody(url, emptyMap()) ?: return null
        val meta = OpenGraphParser.parse(body)
        return meta.takeIf { !it.title.isNullOrBlank() || !it.artist.isNullOrBlank() }
    }

    // For SoundCloud, prefers the numeric id found in the embed HTML and then a numeric parsed id,
    // rejecting zero at each step. Other sources use the parsed id unchanged. A blank id gives
    // null.
    private fun resolveOEmbedIdAtSource(parsed: ParsedMusicPermalink, html: String?): String? {
        val id = when (parsed.sourceType) {
            SourceType.Soundcloud -> soundCloudTrackIdFromOEmbedHtml(html)?.takeIf { it != 0L }?.toString()
                ?: parsed.idAtSource?.toLongOrNull()?.takeIf { it != 0L }?.toString()
            else -> parsed.idAtSource
        }
        return id?.takeIf { it.isNotBlank() }
    }

    // Shared match info is copied from the metadata. On the oEmbed path, album and duration are
    // always null because that metadata sets neither. The Bandcamp branch fills its numeric ids
    // with 0 because oEmbed gives none.
    private fun matchForParsedSource(
        parsed: ParsedMusicPermalink,
        idAtSource: String,
        metadata: TrackMetadata,
        oembedHtml: String?,
    ): SearchMatch? {
        val info = SearchMatch.MatchInfo(
            title = metadata.title,
            artist = metadata.artists.firstOrNull(),
            durationSeconds = metadata.durationSeconds,
            album = metadata.album,
        )
        return when (parsed.sourceType) {
            SourceType.Spotify -> SearchMatch.SpotifyMatch(
                trackId = idAtSource,
                albumCoverUrl = metadata.albumCoverUrl,
                matchInfo = info,
            )
            SourceType.YouTube -> SearchMatch.YouTubeMatch(
                url = parsed.canonicalUrl,
                thumbnailUrl = metadata.albumCoverUrl,
                matchInfo = info,
            )
            SourceType.Bandcamp -> BandcampTrackMatch(
                name = metadata.title.orEmpty(),
                bandName = metadata.artists.firstOrNull().orEmpty(),
                type = "t",
                bandId = 0,
                id = 0,
                artId = 0,
                imgId = null,
                img = metadata.albumCoverUrl,
                durationSeconds = metadata.durationSeconds,
                album = metadata.album,
            ).let { track -> SearchMatch.BandcampMatch(parsed.canonicalUrl, track) }
            SourceType.Soundcloud -> {
                // The id from the HTML is tried first and the numeric idAtSource second. A missing
                // id or a zero id produces no match.
                val trackId = soundCloudTrackIdFromOEmbedHtml(oembedHtml)
                    ?: idAtSource.toLongOrNull()
                if (trackId == null || trackId == 0L) {
                    null
                } else {
                    SearchMatch.SearchMatchEntry(
                        trackId = trackId,
                        permalinkUrl = parsed.canonicalUrl,
                        artworkUrl = metadata.albumCoverUrl,
                        matchInfo = info,
                    )
                }
            }
            else -> null
        }
    }

    // Matches both plain and percent-encoded slashes. For example,
    // "api.soundcloud.com%2Ftracks%2F12345" yields 12345. toLongOrNull returns null for digit runs
    // too long for a Long.
    private fun soundCloudTrackIdFromOEmbedHtml(html: String?): Long? {
        if (html.isNullOrBlank()) return null
        val match = Regex(
            """api\.soundcloud\.com(?:/|%2F)tracks(?:/|%2F)(\d+)""",
            RegexOption.IGNORE_CASE,
        ).find(html) ?: return null
        return match.groupValues[1].toLongOrNull()
    }

    // Returns artist to title, trying each strategy in order and stopping at the first that
    // succeeds: description credits with no description, title plus channel, stripping the
    // fallback artist, a title-only parse, and finally the cleaned title.
    private fun splitYoutubeCredit(
        videoId: String,
        videoTitle: String,
        channelTitle: String,
        fallbackArtist: String,
    ): Pair<String, String> {
        VideoDescriptionParser.parseDescriptionCredits(
            id = videoId,
            title = videoTitle,
            channel = channelTitle,
            description = null,
        )?.let { return it.artist to it.trackName }
        VideoTitleParser.parseTitleAndChannel(videoId, videoTitle, channelTitle)?.let { return it.artist to it.trackName }
        // Removes the fallback artist as a " - " or " – " suffix or prefix. For example, "Song -
        // Band" with fallback "Band" leaves "Song".
        val candidate = videoTitle
            .removeSuffix(" - $fallbackArtist")
            .removeSuffix(" – $fallbackArtist")
            .removePrefix("$fallbackArtist - ")
            .removePrefix("$fallbackArtist – ")
            .trim()
        // Stripping counts as a success only if it changed the title and left something non-empty.
        if (candidate != videoTitle.trim() && candidate.isNotEmpty()) {
            return fallbackArtist to VideoTitleParser.cleanTitle(candidate)
        }
        VideoTitleParser.parseTitle(videoId, videoTitle)?.let { return it.artist to it.trackName }
        // If cleaning empties the title, the raw video title is kept.
        return fallbackArtist to VideoTitleParser.cleanTitle(videoTitle).ifEmpty { videoTitle }
    }

    private fun trimSourceArtist(artist: String, sourceType: SourceType): String {
        var trimmed = artist.trim()
        if (sourceType == SourceType.YouTube) {
            // Handles the hyphen, en dash and lowercase spellings of the Topic suffix. For
            // example, "Band - Topic" becomes "Band".
            trimmed = trimmed.removeSuffix(" - Topic").removeSuffix(" – Topic").removeSuffix(" - topic").trim()
        }
        return trimmed
    }

    // Yields trimmed primitive content. It is null when the key is absent or holds JSON null.
    private fun JsonObject.stringField(name: String): String? =
        this[name]?.jsonPrimitive?.contentOrNull?.trim()

    private companion object {
        // Captures the track URL from a music:song meta tag. The pattern needs name before content
        // and double-quoted values.
        private val SPOTIFY_META_REGEX = Regex(
            """<meta\s+name="music:song"\s+content="(https://open\.spotify\.com/track/[A-Za-z0-9]+)"""",
        )
    }
}

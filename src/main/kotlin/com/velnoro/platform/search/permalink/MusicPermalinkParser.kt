/*
 * Turns shared text or single links into ParsedMusicPermalink values for Spotify, Apple Music,
 * YouTube, Bandcamp, SoundCloud, Tidal and Discogs. extractUrls pulls candidate links out of free
 * text, and parse normalizes one link. parse first rewrites wrapper forms (Spotify URIs,
 * song.link/odesli links, SoundCloud player embeds, Bandcamp link parameters) into direct URLs and
 * parses those again. It then tries YouTube patterns on the raw string and finally dispatches on
 * the host to a per-service parser that validates path and query and builds a canonical https URL.
 * The object holds no mutable state; its regexes and host sets are fixed values.
 */
package com.velnoro.platform.search.permalink

import com.velnoro.djlibrary.domain.core.SourceType
import io.ktor.http.decodeURLQueryComponent

/** Extracts and parses supported music permalinks from text. */
object MusicPermalinkParser {
    /**
     * Returns http(s) links first, in text order, followed by Spotify URIs rewritten to
     * open.spotify.com URLs, so callers that take the first hit prefer a web link. No
     * deduplication is done, so a link present in both forms appears twice.
     */
    fun extractUrls(sharedText: String): List<String> {
        val httpUrls = HTTP_URL_REGEX.findAll(sharedText)
            .map { it.value.trimTrailingPunctuation() }
            .filter { it.startsWith("http", ignoreCase = true) }
            .toList()
        val spotifyUris = SPOTIFY_URI_REGEX.findAll(sharedText).map { it.spotifyUrlFromMatch() }.toList()
        return httpUrls + spotifyUris
    }

    /**
     * Scans the extracted links in order and returns the first one that parses as a TRACK. Albums,
     * playlists and unparseable links are skipped, and null means no track link was found.
     */
    fun findTrackPermalink(sharedText: String): ParsedMusicPermalink? {
        for (url in extractUrls(sharedText)) {
            val parsed = parse(url) ?: continue
            if (parsed.kind == MusicPermalinkKind.TRACK) return parsed
        }
        return null
    }

    /**
     * Wrapper forms are resolved by recursive calls, so every rewritten URL goes through the same
     * validation as a directly shared one. The order matters: the YouTube regexes run on the raw
     * string before host dispatch, so a YouTube video ID found anywhere in the text wins.
     */
    fun parse(raw: String): ParsedMusicPermalink? {
        val trimmed = raw.trim().trimTrailingPunctuation()
        if (trimmed.isEmpty()) return null
        // matchEntire requires the whole trimmed input to be a Spotify URI; a URI embedded in
        // longer text is handled only by extractUrls.
        SPOTIFY_URI_REGEX.matchEntire(trimmed)?.let { match ->
            return parse(match.spotifyUrlFromMatch())
        }
        // If a song.link URL does not resolve, parsing continues, but its host matches no source,
        // so the result ends up null.
        resolveSongLink(trimmed)?.let { return parse(it) }
        trimmed.extractSoundcloudPlayerUrl()?.let { return parse(it) }
        trimmed.extractBandcampLink()?.let { return parse(it) }
        parseYouTubeUrl(trimmed)?.let { return it }
        val url = ParsedUrl.parse(trimmed) ?: return null
        // Hosts not listed in detectSource, and any source without a branch here, give null.
        return when (detectSource(url.host)) {
            SourceType.Spotify -> parseSpotify(url)
            SourceType.AppleMusic -> parseAppleMusic(url)
            SourceType.YouTube -> parseYouTube(url)
            SourceType.Bandcamp -> parseBandcamp(url)
            SourceType.Soundcloud -> parseSoundcloud(url)
            SourceType.Tidal -> parseTidal(url)
            SourceType.Discogs -> parseDiscogs(url)
            else -> null
        }
    }

    fun detectSource(host: String): SourceType? {
        val normalized = host.lowercase().removePrefix("www.")
        return when {
            normalized == "open.spotify.com" || normalized == "spotify.com" -> SourceType.Spotify
            normalized == "music.apple.com" || normalized == "itunes.apple.com" ||
                normalized == "geo.music.apple.com" || normalized == "embed.music.apple.com" -> SourceType.AppleMusic
            normalized == "youtube.com" || normalized == "m.youtube.com" ||
                normalized == "music.youtube.com" || normalized == "youtu.be" -> SourceType.YouTube
            normalized.endsWith(".bandcamp.com") || normalized == "bandcamp.com" -> SourceType.Bandcamp
            normalized == "soundcloud.com" || normalized.endsWith(".soundcloud.com") -> SourceType.Soundcloud
            normalized == "tidal.com" || normalized == "listen.tidal.com" -> SourceType.Tidal
            normalized == "discogs.com" -> SourceType.Discogs
            else -> null
        }
    }

    fun isShortLink(raw: String): Boolean {
        val url = ParsedUrl.parse(raw.trim().trimTrailingPunctuation()) ?: return false
        val host = url.host.lowercase().removePrefix("www.")
        return host in SHORT_LINK_HOSTS
    }

    /**
     * When parse succeeds, everything except TRACK and RELEASE counts as a collection. When parse
     * returns null (for example Spotify or Apple artist pages, which the parsers reject), the host
     * and path rules below decide instead.
     */
    fun isCollectionLink(raw: String): Boolean {
        parse(raw)?.let { parsed ->
            if (parsed.kind == MusicPermalinkKind.TRACK || parsed.kind == MusicPermalinkKind.RELEASE) return false
            return true
        }
        val url = ParsedUrl.parse(raw.trim().trimTrailingPunctuation()) ?: return false
        val host = url.host.lowercase().removePrefix("www.")
        val first = url.pathSegments.firstOrNull() ?: return false
        val lead = first.lowercase()
        return when (host) {
            "open.spotify.com", "spotify.com" -> {
                // Matches parseSpotify by skipping locale segments. For example,
                // "/intl-de/artist/ID" leads with "artist" and returns true.
                val segs = url.pathSegments.dropWhile { it.startsWith("intl-", ignoreCase = true) }
                segs.firstOrNull()?.lowercase() in listOf("album", "playlist", "artist")
            }
            "music.apple.com", "itunes.apple.com" -> {
                // Here any two-character first segment is dropped as a storefront. Unlike
                // parseAppleMusic, there is no check that both characters are letters.
                val segs = url.pathSegments.let { all ->
                    val first = all.firstOrNull()
                    if (first != null && first.length == 2) all.drop(1) else all
                }
                val type = segs.firstOrNull()?.lowercase() ?: return false
                when (type) {
                    "artist", "playlist" -> true
                    "album" -> url.query["i"] == null
                    else -> false
                }
            }
            "youtube.com", "m.youtube.com", "music.youtube.com" -> {
                // Counts as a playlist only when there is a playlist path, a non-blank list ID and
                // no video ID; a "v" parameter makes the link a video.
                url.pathSegments.any { it.equals("playlist", ignoreCase = true) } &&
                    !url.query["list"].isNullOrBlank() &&
                    url.query["v"] == null
            }
            "discogs.com" -> lead == "master" || lead == "artist"
            else -> false
        }
    }

    /**
     * Produces the stable string form of a source. sourceFromKey reverses it, and any other enum
     * value falls back to its lowercased name.
     */
    fun sourceKey(source: SourceType): String = when (source) {
        SourceType.AppleMusic -> "apple_music"
        SourceType.Spotify -> "spotify"
        SourceType.Bandcamp -> "bandcamp"
        SourceType.YouTube -> "youtube"
        SourceType.Soundcloud -> "soundcloud"
        SourceType.Tidal -> "tidal"
        SourceType.Discogs -> "discogs"
        else -> source.name.lowercase()
    }

    /**
     * Input is trimmed and matched case-insensitively. Unknown keys fall back to an enum-name
     * match, so "AppleMusic" and "apple_music" both give AppleMusic, and anything else gives null.
     */
    fun sourceFromKey(value: String): SourceType? = when (value.trim().lowercase()) {
        "apple_music" -> SourceType.AppleMusic
        "spotify" -> SourceType.Spotify
        "bandcamp" -> SourceType.Bandcamp
        "youtube" -> SourceType.YouTube
        "soundcloud" -> SourceType.Soundcloud
        "tidal" -> SourceType.Tidal
        "discogs" -> SourceType.Discogs
        else -> SourceType.entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
    }

    private fun resolveSongLink(raw: String): String? {
        val url = ParsedUrl.parse(raw) ?: return null
        val host = url.host.lowercase().removePrefix("www.")
        if (host != "song.link" && host != "odesli.co") return null
        val type = url.pathSegments.getOrNull(0)?.lowercase() ?: return null
        val id = url.pathSegments.getOrNull(1) ?: return null
        return when (type) {
            "s" -> if (SPOTIFY_ID_REGEX.matches(id)) "https://open.spotify.com/track/$id" else null
            "i" -> if (NUMERIC_ID_REGEX.matches(id)) "https://music.apple.com/us/song/$id" else null
            else -> null
        }
    }

    private fun parseSpotify(url: ParsedUrl): ParsedMusicPermalink? {
        // Leading "intl-xx" locale segments are skipped. The type keyword is then searched
        // anywhere in the remaining path, not only in first position.
        val segments = url.pathSegments.dropWhile { it.startsWith("intl-", ignoreCase = true) }
        val typeIndex = segments.indexOfFirst { it.equals("track", true) || it.equals("album", true) ||
            it.equals("playlist", true) || it.equals("artist", true) }
        if (typeIndex < 0) return null
        val type = segments[typeIndex].lowercase()
        // The ID must be the very next segment and 10 to 30 alphanumerics, otherwise the link is
        // rejected.
        val id = segments.getOrNull(typeIndex + 1)?.takeIf { SPOTIFY_ID_REGEX.matches(it) } ?: return null
        val kind = when (type) {
            "track" -> MusicPermalinkKind.TRACK
            "album" -> MusicPermalinkKind.ALBUM
            "playlist" -> MusicPermalinkKind.PLAYLIST
            else -> MusicPermalinkKind.UNSUPPORTED
        }
        // Artist pages reach this point as UNSUPPORTED and return null; isCollectionLink
        // recognizes them through its own path check.
        if (kind == MusicPermalinkKind.UNSUPPORTED) return null
        return ParsedMusicPermalink(
            sourceType = SourceType.Spotify,
            kind = kind,
            canonicalUrl = "https://open.spotify.com/$type/$id",
            idAtSource = id,
        )
    }

    private fun parseAppleMusic(url: ParsedUrl): ParsedMusicPermalink? {
        val segments = url.pathSegments
        if (segments.isEmpty()) return null
        // A leading two-letter alphabetic segment is taken as the storefront and kept in the
        // result. It is null when absent, and the URL builders then use "us".
        val country = segments.firstOrNull()?.let { first ->
            if (first.length == 2 && first.all { it.isLetter() }) first else null
        }
        val pathSegments = if (country != null) segments.drop(1) else segments
        val type = pathSegments.firstOrNull()?.lowercase() ?: return null
        // The "i" parameter is read here but used only in the album branch. Non-numeric values are
        // ignored.
        val songTrackId = url.query["i"]?.takeIf { NUMERIC_ID_REGEX.matches(it) }
        when (type) {
            "song" -> {
                // Song URLs must end in a numeric ID, for example "/us/song/name/123" gives 123.
                val id = pathSegments.lastOrNull()?.takeIf { NUMERIC_ID_REGEX.matches(it) } ?: return null
                return ParsedMusicPermalink(
                    sourceType = SourceType.AppleMusic,
                    kind = MusicPermalinkKind.TRACK,
                    canonicalUrl = appleSongUrl(country, id),
                    idAtSource = id,
                    storefront = country,
                )
            }
            "album" -> {
                if (songTrackId != null) {
                    val slug = pathSegments.lastOrNull()?.takeIf { NUMERIC_ID_REGEX.matches(it) }
                    return ParsedMusicPermalink(
                        sourceType = SourceType.AppleMusic,
                        kind = MusicPermalinkKind.TRACK,
                        canonicalUrl = appleAlbumTrackUrl(country, slug, songTrackId),
                        idAtSource = songTrackId,
                        storefront = country,
                    )
                }
                val id = pathSegments.lastOrNull()?.takeIf { NUMERIC_ID_REGEX.matches(it) } ?: return null
                return ParsedMusicPermalink(
                    sourceType = SourceType.AppleMusic,
                    kind = MusicPermalinkKind.ALBUM,
                    canonicalUrl = appleAlbumUrl(country, id),
                    idAtSource = id,
                    storefront = country,
                )
            }
            "playlist" -> {
                // Playlist IDs are not validated. idAtSource is simply the last path segment,
                // which may be null only if no segment follows the type.
                return ParsedMusicPermalink(
                    sourceType = SourceType.AppleMusic,
                    kind = MusicPermalinkKind.PLAYLIST,
                    canonicalUrl = url.toHttpsUrl(),
                    idAtSource = pathSegments.lastOrNull(),
                    storefront = country,
                )
            }
            else -> return null
        }
    }

    private fun parseYouTube(url: ParsedUrl): ParsedMusicPermalink? {
        // Runs the same regex pass that parse already ran, then tries the structural checks below
        // on the parsed URL.
        parseYouTubeUrl(url.raw)?.let { return it }
        val host = url.host.lowercase().removePrefix("www.")
        if (host == "youtu.be") {
            // youtu.be carries the video ID as its first path segment.
            val id = url.pathSegments.firstOrNull()?.takeIf { YOUTUBE_ID_REGEX.matches(it) } ?: return null
            return youtubeLink(id)
        }
        url.query["v"]?.takeIf { YOUTUBE_ID_REGEX.matches(it) }?.let { return youtubeLink(it) }
        val playlistId = url.query["list"]?.takeIf { it.isNotBlank() }
        // A list ID makes a playlist only on a "/playlist" path; on other paths a list parameter
        // without a valid "v" leads on to the embed checks.
        if (playlistId != null && url.pathSegments.any { it.equals("playlist", true) }) {
            return ParsedMusicPermalink(
                sourceType = SourceType.YouTube,
                kind = MusicPermalinkKind.PLAYLIST,
                canonicalUrl = "https://www.youtube.com/playlist?list=$playlistId",
                idAtSource = playlistId,
            )
        }
        val segments = url.pathSegments
        // Handles "/embed/ID", "/shorts/ID" and "/live/ID", all normalized to a watch URL.
        val embedIndex = segments.indexOfFirst {
            it.equals("embed", true) || it.equals("shorts", true) || it.equals("live", true)
        }
        if (embedIndex >= 0) {
            val id = segments.getOrNull(embedIndex + 1)?.takeIf { YOUTUBE_ID_REGEX.matches(it) } ?: return null
            return youtubeLink(id)
        }
        return null
    }

    private fun parseBandcamp(url: ParsedUrl): ParsedMusicPermalink? {
        val host = url.host.lowercase()
        if (!host.endsWith(".bandcamp.com") && host != "bandcamp.com") return null
        val type = url.pathSegments.firstOrNull()?.lowercase() ?: return null
        val slug = url.pathSegments.getOrNull(1) ?: return null
        val trackNumber = url.query["t"]?.toIntOrNull()?.takeIf { type == "album" && it > 0 }
        if (trackNumber != null) {
            val normalized = "https://$host/album/$slug?t=$trackNumber"
            return ParsedMusicPermalink(
                sourceType = SourceType.Bandcamp,
                kind = MusicPermalinkKind.TRACK,
                canonicalUrl = normalized,
                idAtSource = normalized,
                albumTrackNumber = trackNumber,
            )
        }
        val kind = when (type) {
            "track" -> MusicPermalinkKind.TRACK
            "album" -> MusicPermalinkKind.ALBUM
            else -> return null
        }
        val normalized = "https://$host/$type/$slug"
        return ParsedMusicPermalink(
            sourceType = SourceType.Bandcamp,
            kind = kind,
            canonicalUrl = normalized,
            idAtSource = if (kind == MusicPermalinkKind.TRACK) normalized else slug,
        )
    }

    private fun parseSoundcloud(url: ParsedUrl): ParsedMusicPermalink? {
        val host = url.host.lowercase().removePrefix("www.")
        // Player and API hosts are rejected here because extractSoundcloudPlayerUrl has already
        // unwrapped their embedded links earlier in parse.
        if (host == "w.soundcloud.com" || (host == "api.soundcloud.com")) return null
        if (host != "soundcloud.com" && !host.endsWith(".soundcloud.com")) return null
        val first = url.pathSegments.firstOrNull()?.lowercase() ?: return null
        // Reserved first segments are site pages, not user names, so they yield a playlist only
        // when "sets" is involved and null otherwise.
        if (SOUNDCLOUD_RESERVED_PATHS.contains(first)) {
            if (first == "sets" || url.pathSegments.getOrNull(1)?.equals("sets", true) == true) {
                return ParsedMusicPermalink(
                    sourceType = SourceType.Soundcloud,
                    kind = MusicPermalinkKind.PLAYLIST,
                    canonicalUrl = url.toHttpsUrl(),
                    idAtSource = null,
                )
            }
            return null
        }
        val second = url.pathSegments.getOrNull(1) ?: return null
        // "/user/sets/name" is a playlist; its canonical URL comes from toHttpsUrl and no ID is
        // extracted.
        if (second.equals("sets", true)) {
            return ParsedMusicPermalink(
                sourceType = SourceType.Soundcloud,
                kind = MusicPermalinkKind.PLAYLIST,
                canonicalUrl = url.toHttpsUrl(),
                idAtSource = null,
            )
        }
        // Keeps only user and track segments, so extra paths such as "/user/track/comments"
        // collapse to the track permalink. The user segment keeps its original case.
        val permalink = "https://soundcloud.com/${url.pathSegments[0]}/$second"
        return ParsedMusicPermalink(
            sourceType = SourceType.Soundcloud,
            kind = MusicPermalinkKind.TRACK,
            canonicalUrl = permalink,
            idAtSource = permalink,
        )
    }

    private fun parseTidal(url: ParsedUrl): ParsedMusicPermalink? {
        // Leading "browse" segments are skipped, so "/browse/track/1" and "/track/1" parse the
        // same way.
        val segments = url.pathSegments.dropWhile { it.equals("browse", ignoreCase = true) }
        val type = segments.firstOrNull()?.lowercase() ?: return null
        // Album-scoped track URLs "/album/A/track/T" become plain track links keyed by T; the
        // album ID is discarded.
        if (type == "album" && segments.getOrNull(2).equals("track", ignoreCase = true)) {
            val trackId = segments.getOrNull(3)?.takeIf { NUMERIC_ID_REGEX.matches(it) } ?: return null
            return ParsedMusicPermalink(
                sourceType = SourceType.Tidal,
                kind = MusicPermalinkKind.TRACK,
                canonicalUrl = "https://tidal.com/browse/track/$trackId",
                idAtSource = trackId,
            )
        }
        // Outside that case the numeric ID must be the second segment, for example
        // "/playlist/123".
        val id = segments.getOrNull(1)?.takeIf { NUMERIC_ID_REGEX.matches(it) } ?: return null
        val kind = when (type) {
            "track" -> MusicPermalinkKind.TRACK
            "album" -> MusicPermalinkKind.ALBUM
            "playlist" -> MusicPermalinkKind.PLAYLIST
            else -> return null
        }
        return ParsedMusicPermalink(
            sourceType = SourceType.Tidal,
            kind = kind,
            canonicalUrl = "https://tidal.com/browse/$type/$id",
            idAtSource = id,
        )
    }

    private fun parseDiscogs(url: ParsedUrl): ParsedMusicPermalink? {
        val type = url.pathSegments.firstOrNull()?.lowercase() ?: return null
        val idPart = url.pathSegments.getOrNull(1) ?: return null
        // Takes only the leading digits of the second segment, so "/release/12345-Artist-Title"
        // gives "12345".
        val id = idPart.takeWhile { it.isDigit() }.takeIf { it.isNotEmpty() } ?: return null
        // Only releases are parsed; master and artist pages return null and are classified by
        // isCollectionLink.
        return when (type) {
            "release" -> ParsedMusicPermalink(
                sourceType = SourceType.Discogs,
                kind = MusicPermalinkKind.RELEASE,
                canonicalUrl = "https://www.discogs.com/release/$id",
                idAtSource = "https://www.discogs.com/release/$id",
            )
            else -> null
        }
    }

    /**
     * Searches anywhere in the string rather than matching the whole of it. The embed-style
     * pattern is tried before watch URLs, and the first match wins.
     */
    private fun parseYouTubeUrl(url: String): ParsedMusicPermalink? {
        YOUTUBE_EMBED_REGEX.find(url)?.let { match ->
            return youtubeLink(match.groupValues[1])
        }
        YOUTUBE_WATCH_REGEX.find(url)?.let { match ->
            return youtubeLink(match.groupValues[1])
        }
        return null
    }

    private fun String.extractSoundcloudPlayerUrl(): String? {
        // Only player or API links are unwrapped, by reading their "url" query parameter.
        if (!contains("w.soundcloud.com/player") && !contains("api.soundcloud.com")) return null
        val encoded = Regex("""[?&]url=([^&]+)""").find(this)?.groupValues?.get(1) ?: return null
        val decoded = encoded.decodeUrlComponent() ?: return null
        // A second decode runs only when an encoded colon remains after the first decode, which
        // handles double-encoded parameters. If that second decode fails, the once-decoded value
        // is kept.
        val nested = if (decoded.contains("%3A") || decoded.contains("%3a")) decoded.decodeUrlComponent() ?: decoded else decoded
        if (!nested.startsWith("http")) return null
        val parsed = ParsedUrl.parse(nested) ?: return null
        // Only a real SoundCloud page is returned; another player or API host yields null, which
        // keeps the recursive parse from receiving another wrapper.
        if (parsed.host == "soundcloud.com" || parsed.host.endsWith(".soundcloud.com")) {
            return if (parsed.host == "w.soundcloud.com" || parsed.host == "api.soundcloud.com") null else nested
        }
        return null
    }

    private fun String.extractBandcampLink(): String? {
        if (!contains("bandcamp.com", ignoreCase = true)) return null
        // Reads the "link" query parameter case-insensitively. The decoded value must be an http
        // URL still mentioning bandcamp.com.
        val link = Regex("""[?&]link=([^&]+)""", RegexOption.IGNORE_CASE).find(this)?.groupValues?.get(1) ?: return null
        val decoded = link.decodeUrlComponent() ?: return null
        return if (decoded.startsWith("http") && decoded.contains("bandcamp.com", ignoreCase = true)) decoded else null
    }

    /**
     * Every YouTube result is a TRACK keyed by the video ID with a watch URL; playlists are built
     * separately in parseYouTube.
     */
    private fun youtubeLink(id: String) = ParsedMusicPermalink(
        sourceType = SourceType.YouTube,
        kind = MusicPermalinkKind.TRACK,
        canonicalUrl = "https://www.youtube.com/watch?v=$id",
        idAtSource = id,
    )

    private fun appleSongUrl(region: String?, id: String): String {
        val prefix = region ?: "us"
        return "https://music.apple.com/$prefix/song/$id"
    }

    private fun appleAlbumTrackUrl(region: String?, albumSlug: String?, trackId: String): String {
        val prefix = region ?: "us"
        // With no numeric album ID, the track ID also fills the album slot, giving
        // "/album/<track>?i=<track>".
        val album = albumSlug ?: trackId
        return "https://music.apple.com/$prefix/album/$album?i=$trackId"
    }

    private fun appleAlbumUrl(region: String?, id: String): String {
        val prefix = region ?: "us"
        return "https://music.apple.com/$prefix/album/$id"
    }

    private val HTTP_URL_REGEX = Regex("""https?://[^\s<>\"'\]]+""", RegexOption.IGNORE_CASE)
    /**
     * YouTube IDs need at least six characters from letters, digits, '_' and '-'; there is no
     * upper bound.
     */
    private val YOUTUBE_ID_REGEX = Regex("""^[A-Za-z0-9_-]{6,}$""")
    private val SPOTIFY_ID_REGEX = Regex("""^[A-Za-z0-9]{10,30}$""")
    private val NUMERIC_ID_REGEX = Regex("""^\d+$""")
    /**
     * Not anchored: findAll uses it inside text, and parse applies it to the whole string with
     * matchEntire. Artist URIs are not matched.
     */
    private val SPOTIFY_URI_REGEX = Regex("""spotify:(track|album|playlist):([A-Za-z0-9]{10,30})""")
    private val YOUTUBE_EMBED_REGEX = Regex(
        """(?:youtube\.com/embed/|youtube\.com/shorts/|youtube\.com/live/|youtu\.be/)([A-Za-z0-9_-]{6,})""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The first alternative finds "v" after other parameters, as in
     * "watch?feature=share&v=abcdef"; the second covers "v" as the first parameter.
     */
    private val YOUTUBE_WATCH_REGEX = Regex(
        """(?:youtube\.com/watch\?[^\s#]*[?&]v=|youtube\.com/watch\?v=)([A-Za-z0-9_-]{6,})""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Strips any run of these characters from the end only, for example "url).\"" becomes "url".
     */
    private fun String.trimTrailingPunctuation(): String =
        trimEnd(')', ',', '.', ';', '"', '\'', ']')

    private fun MatchResult.spotifyUrlFromMatch(): String {
        val type = groupValues[1]
        val id = groupValues[2]
        return "https://open.spotify.com/$type/$id"
    }

    /**
     * Malformed percent-encoding makes the decode throw, which becomes null; successful results
     * are trimmed.
     */
    private fun String.decodeUrlComponent(): String? =
        runCatching { decodeURLQueryComponent() }.getOrNull()?.trim()

    private val SHORT_LINK_HOSTS = setOf(
        "spotify.link",
        "spotify.app.link",
        "on.soundcloud.com",
        "soundcloud.app.goo.gl",
        "link.deezer.com",
        "deezer.page.link",
    )

    /**
     * First path segments that are SoundCloud site sections rather than user names.
     */
    private val SOUNDCLOUD_RESERVED_PATHS = setOf(
        "discover", "stream", "you", "upload", "pages", "sets", "tags", "search",
        "charts", "player", "pages", "premium", "mobile",
    )
}

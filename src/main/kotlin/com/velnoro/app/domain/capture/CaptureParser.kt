/*
 * Turns a shared capture (image, link, text, or text with image) into a Result whose parseIntent
 * is "FULL", "NONE" or "CLASSIFY", attaching a CaptureLocalTrackPayload when a track is
 * recognised. parseCapture stays offline and only matches track permalinks or title text.
 * resolveCapture and resolveCaptionText also follow short links, try album and track-id lookups,
 * and resolve permalinks through permalinkLookup. When a lookup returns nothing, the payload is
 * marked "permalink-unresolved-v1", and resolveUnresolvedPayload can upgrade it later. Every
 * payload is stamped with clock(), which callers can replace for deterministic timestamps.
 */
package com.velnoro.app.domain.capture

import com.velnoro.data.sync.CaptureLocalTrackPayload
import com.velnoro.platform.search.permalink.HttpPermalinkSource
import com.velnoro.platform.search.permalink.MusicPermalinkKind
import com.velnoro.platform.search.permalink.MusicPermalinkParser
import com.velnoro.platform.search.permalink.ParsedMusicPermalink
import com.velnoro.platform.search.permalink.PermalinkPatterns
import com.velnoro.platform.search.permalink.PermalinkResolver
import com.velnoro.platform.search.permalink.ResolvedMusicPermalink
import java.util.concurrent.CancellationException
import kotlin.time.Clock

/**
 * When fallbackResolver is null, Instagram links skip the assist fetch and parseCaption receives a
 * null assist payload.
 */
class CaptureParser(
    private val permalinkLookup: PermalinkResolver,
    private val permalinkSearch: HttpPermalinkSource,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val fallbackResolver: InstagramAssistFetcher? = null,
) {
    companion object {}

    // parseIntent holds one of the literals "FULL", "NONE" or "CLASSIFY"; only parseCaption fills
    // the author, caption and preview fields.
    data class Result(
        val parseIntent: String,
        val localTrack: CaptureLocalTrackPayload? = null,
        val authorHandle: String? = null,
        val captionSnippet: String? = null,
        val previewImageUrl: String? = null,
        val rawCaption: String? = null,
    )

    // For an Instagram URL that is not a social link, the URL is passed as both text and subject,
    // so joinCaption yields "url\nurl". TextAndImage sets forceFullWhenUnknown because an image is
    // still available to fall back on.
    fun parseCapture(input: CaptureInput): Result {
        return when (input) {
            is CaptureInput.Image -> Result(parseIntent = "FULL")
            is CaptureInput.InstagramUrl -> parseCaptionSync(
                text = input.url,
                sharedSubject = input.url,
                preferFull = SocialLinkDetector.isSocialMediaLink(input.url),
            )
            is CaptureInput.Text -> parseCaptionSync(text = input.text, sharedSubject = null, preferFull = false)
            is CaptureInput.TextAndImage -> parseCaptionSync(
                text = input.text,
                sharedSubject = null,
                preferFull = false,
                forceFullWhenUnknown = true,
            )
        }
    }

    // Network-backed counterpart of parseCapture; Instagram links go through the assist fetcher
    // and parseCaption instead of resolveCaptionText.
    suspend fun resolveCapture(input: CaptureInput): Result {
        return when (input) {
            is CaptureInput.Image -> Result(parseIntent = "FULL")
            is CaptureInput.InstagramUrl -> resolveWithFallback(input.url)
            is CaptureInput.Text -> resolveCaptionText(text = input.text, preferFull = false)
            is CaptureInput.TextAndImage -> resolveCaptionText(text = input.text, forceFullWhenUnknown = true)
        }
    }

    suspend fun resolveCaptionText(
        text: String?,
        sharedSubject: String? = null,
        preferFull: Boolean = false,
        forceFullWhenUnknown: Boolean = false,
    ): Result {
        val joined = joinCaption(text, sharedSubject)
        // A blank or missing caption, or preferFull, ends here as FULL before any network call is
        // made.
        if (joined.isEmpty()) return Result(parseIntent = "FULL")
        if (preferFull) return Result(parseIntent = "FULL")
        val urls = extractUrls(joined)
        val resolved = collectResolvedTexts(urls)
        val combined = buildString {
            append(joined)
            resolved.forEach { append('\n'); append(it) }
        }
        // A direct track permalink wins; otherwise the first album link among the original and
        // expanded URLs is turned by resolveAlbum into a permalink that is then resolved like a
        // track.
        val linked = MusicPermalinkParser.findTrackPermalink(combined)
            ?: resolveAlbumPermalink(urls + resolved)
        if (linked == null) {
            // With no permalink at all, a track id found by PermalinkPatterns in any URL is looked
            // up directly before falling back to classification.
            val deezer = resolveDeezerTrack(urls + resolved)
            if (deezer != null) {
                return Result(parseIntent = "NONE", localTrack = deezer)
            }
            return classifyParts(joined, urls + resolved, forceFullWhenUnknown)
        }
        val resolvedTrack = permalinkLookup.resolve(linked)
        // A failed lookup still yields a payload that keeps the link, so resolveUnresolvedPayload
        // can retry it later.
        val payload = if (resolvedTrack == null) {
            buildUnresolvedPayload(linked)
        } else {
            buildTrackPayload(linked, resolvedTrack)
        }
        return Result(parseIntent = "NONE", localTrack = payload)
    }

    // Offline variant: it uses no redirects, album lookup or id fetch, and any permalink it finds
    // becomes an unresolved payload.
    private fun parseCaptionSync(
        text: String?,
        sharedSubject: String?,
        preferFull: Boolean,
        forceFullWhenUnknown: Boolean = false,
    ): Result {
        val joined = joinCaption(text, sharedSubject)
        if (joined.isEmpty()) return Result(parseIntent = "FULL")
        if (preferFull) return Result(parseIntent = "FULL")
        val urls = extractUrls(joined)
        val linked = MusicPermalinkParser.findTrackPermalink(joined)
        if (linked != null) {
            return Result(
                parseIntent = "NONE",
                localTrack = buildUnresolvedPayload(linked),
            )
        }
        return classifyParts(joined, urls, forceFullWhenUnknown)
    }

    private suspend fun resolveWithFallback(captionText: String): Result {
        // Any assist failure except cancellation becomes a null payload, so parsing continues on
        // the URL alone; cancellation is rethrown so coroutine cancellation still propagates.
        val payload = try {
            fallbackResolver?.resolveAssist(captionText)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        return parseCaption(captionText, payload)
    }

    suspend fun parseCaption(
        originalUrl: String,
        assistPayload: InstagramAssistFetcher.AssistPayload?,
    ): Result {
        val parts = CaptionSplitter.CaptionParts.split(assistPayload?.caption)
        // The base result is FULL and carries the post metadata; the handle parsed from the
        // caption takes precedence over the assist payload's authorHandle.
        val baseResult = Result(
            parseIntent = "FULL",
            authorHandle = parts.handle ?: assistPayload?.authorHandle,
            captionSnippet = parts.text,
            previewImageUrl = assistPayload?.posterUrl,
            rawCaption = assistPayload?.caption,
        )
        val text = parts.text.orEmpty()
        if (text.isEmpty()) return baseResult
        val urls = extractUrls(text)
        val resolved = collectResolvedTexts(urls)
        val combined = buildString {
            append(text)
            resolved.forEach { append('\n'); append(it) }
        }
        val linked = MusicPermalinkParser.findTrackPermalink(combined)
        if (linked == null) {
            // Only one parsed title counts: a caption with two "Artist - Title" lines yields no
            // payload and stays FULL.
            val parsed = TrackTitleParser.parseAll(text).singleOrNull()
            if (parsed != null) {
                return baseResult.copy(localTrack = buildTextPayload(parsed))
            }
            // A collection link without a track is left to classification
            if ((urls + resolved).any { MusicPermalinkParser.isCollectionLink(it) }) {
                return baseResult.copy(parseIntent = "CLASSIFY")
            }
            return baseResult
        }
        val resolvedTrack = permalinkLookup.resolve(linked)
        val payload = if (resolvedTrack == null) {
            buildUnresolvedPayload(linked)
        } else {
            buildTrackPayload(linked, resolvedTrack)
        }
        return baseResult.copy(parseIntent = "NONE", localTrack = payload)
    }

    private fun classifyParts(
        text: String,
        urls: List<String>,
        forceFullWhenUnknown: Boolean,
    ): Result {
        // Collection links are checked first; with forceFullWhenUnknown set they give FULL,
        // otherwise CLASSIFY.
        if (urls.any { MusicPermalinkParser.isCollectionLink(it) }) {
            return if (forceFullWhenUnknown) Result(parseIntent = "FULL") else Result(parseIntent = "CLASSIFY")
        }
        // When forced, title parsing is skipped entirely, so text such as "Artist - Song"
        // alongside an image still ends as FULL.
        if (forceFullWhenUnknown) return Result(parseIntent = "FULL")
        val parsed = TrackTitleParser.parse(text)
        if (parsed == null) return Result(parseIntent = "FULL")
        return Result(parseIntent = "NONE", localTrack = buildTextPayload(parsed))
    }

    private fun joinCaption(text: String?, sharedSubject: String?): String {
        // Trims each part and drops blank ones, e.g. (" a ", "") gives "a"; when both are blank
        // the result is "", which callers treat as FULL.
        return listOfNotNull(text, sharedSubject)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
    }

    private fun extractUrls(text: String): List<String> {
        val urls = MusicPermalinkParser.extractUrls(text)
        if (urls.isNotEmpty()) return urls
        // Fallback for text the parser finds no URL in: the whole text is taken as one URL when it
        // begins with "http" in any case, even if it contains spaces.
        return if (text.startsWith("http", ignoreCase = true)) listOf(text) else emptyList()
    }

    private suspend fun collectResolvedTexts(urls: List<String>): List<String> {
        // Issues one redirect request per short link, in order; non-short links and null or blank
        // redirect results are dropped.
        return urls.mapNotNull { url ->
            if (!MusicPermalinkParser.isShortLink(url)) return@mapNotNull null
            permalinkSearch.resolveRedirect(url)?.trim().orEmpty().ifEmpty { null }
        }
    }

    private suspend fun resolveAlbumPermalink(urls: List<String>): ParsedMusicPermalink? {
        // Only the first URL parsing as an ALBUM is used; any failure during the album lookup
        // becomes null, except cancellation.
        val albumLink = urls.firstNotNullOfOrNull { url ->
            val parsed = MusicPermalinkParser.parse(url) ?: return@firstNotNullOfOrNull null
            if (parsed.kind == MusicPermalinkKind.ALBUM) parsed else null
        } ?: return null
        return try {
            permalinkLookup.resolveAlbum(albumLink)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    private suspend fun resolveDeezerTrack(urls: List<String>): CaptureLocalTrackPayload? {
        // The first URL yielding a track id wins; a missing id, body or parse result each return
        // null. The canonical URL is rebuilt from the id, and unlike buildTrackPayload this
        // payload carries an isrc.
        val trackId = urls.firstNotNullOfOrNull { url ->
            PermalinkPatterns.extractTrackId(url)
        } ?: return null
        val apiUrl = PermalinkPatterns.apiTrackUrl(trackId)
        val json = permalinkSearch.fetchBody(apiUrl) ?: return null
        val parsed = PermalinkPatterns.parseTrack(json) ?: return null
        return CaptureLocalTrackPayload(
            sourceType = "deezer",
            canonicalUrl = PermalinkPatterns.webTrackUrl(trackId),
            idAtSource = trackId,
            title = parsed.title,
            artists = parsed.artists,
            album = parsed.album,
            artworkUrl = parsed.artworkUrl,
            isrc = parsed.isrc,
            resolverVersion = "permalink-v1",
            resolvedTs = clock(),
        )
    }

    // Returns null when the payload is not an unresolved one, its URL is not a track permalink, or
    // the lookup fails or finds nothing, so callers keep the original payload in those cases.
    suspend fun resolveUnresolvedPayload(payload: CaptureLocalTrackPayload): CaptureLocalTrackPayload? {
        if (payload.resolverVersion != "permalink-unresolved-v1") return null
        val parsed = MusicPermalinkParser.parse(payload.canonicalUrl) ?: return null
        if (parsed.kind != MusicPermalinkKind.TRACK) return null
        val resolved = try {
            permalinkLookup.resolve(parsed)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return null
        return buildTrackPayload(parsed, resolved)
    }

    private fun buildTrackPayload(
        parsed: ParsedMusicPermalink,
        resolved: ResolvedMusicPermalink,
    ): CaptureLocalTrackPayload {
        val metadata = resolved.metadata
        // Resolved values take precedence over the parsed link: the canonical URL falls back when
        // null and the id when blank. Artwork is trimmed, and a blank URL becomes null.
        return CaptureLocalTrackPayload(
            sourceType = MusicPermalinkParser.sourceKey(parsed.sourceType),
            canonicalUrl = resolved.canonicalUrl ?: parsed.canonicalUrl,
            idAtSource = resolved.idAtSource.ifBlank { parsed.idAtSource },
            title = metadata.title,
            artists = metadata.artists,
            album = metadata.album,
            artworkUrl = metadata.albumCoverUrl?.trim().orEmpty().ifEmpty { null },
            isrc = null,
            resolverVersion = "permalink-v1",
            resolvedTs = clock(),
        )
    }

    private fun buildUnresolvedPayload(
        parsed: ParsedMusicPermalink,
    ): CaptureLocalTrackPayload {
        // Title falls back from the non-blank id to the URL's last path segment and finally to the
        // whole URL, so it is never null.
        val title = parsed.idAtSource?.takeIf { it.isNotBlank() }
            ?: extractTitleFromUrl(parsed.canonicalUrl)
            ?: parsed.canonicalUrl
        return CaptureLocalTrackPayload(
            sourceType = MusicPermalinkParser.sourceKey(parsed.sourceType),
            canonicalUrl = parsed.canonicalUrl,
            idAtSource = parsed.idAtSource,
            title = title,
            artists = emptyList(),
            album = null,
            artworkUrl = null,
            isrc = null,
            resolverVersion = "permalink-unresolved-v1",
            resolvedTs = clock(),
        )
    }

    private fun buildTextPayload(parsed: TrackTitleParser.Parsed): CaptureLocalTrackPayload {
        // canonicalUrl holds the parsed display line rather than a URL, because text captures have
        // no link.
        return CaptureLocalTrackPayload(
            sourceType = "text",
            canonicalUrl = parsed.displayLine,
            idAtSource = null,
            title = parsed.title,
            artists = parsed.artists,
            album = null,
            artworkUrl = null,
            isrc = null,
            resolverVersion = "text-v2",
            resolvedTs = clock(),
        )
    }

    private fun extractTitleFromUrl(url: String): String? {
        val trimmed = url.trim()
        val noScheme = trimmed.substringAfter("://", trimmed)
        val path = noScheme.substringAfter('/', "")
        val cleaned = path.trim('/')
        val slug = cleaned.substringAfterLast('/')
        return slug.takeIf { it.isNotBlank() }
    }
}

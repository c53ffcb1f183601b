package com.velnoro.app.domain.capture

import com.velnoro.p3.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fetches an Instagram post's public page, its embed page and the oEmbed caption, and pulls out
 * what a capture needs as evidence: the documents themselves, the video and poster (bytes and
 * URLs), carousel slides, the caption and the author handle. Documents fetched for a post are kept
 * until [onSubmitted] is called for it, so the parse and the submit of one share fetch them once.
 */
class InstagramAssistFetcher(
    private val httpClient: HttpClient,
    private val log: Logger,
) {
    /** One carousel slide; the index counts from 0 in the post's order. */
    data class Slide(
        val index: Int,
        val imageBytes: ByteArray? = null,
        val imageMimeType: String? = null,
        val videoBytes: ByteArray? = null,
        val videoMimeType: String? = null,
    )

    /** Evidence gathered for one post. An empty assist carries none. */
    data class Assist(
        val canonicalUrl: String? = null,
        val pageHtml: String? = null,
        val embedHtml: String? = null,
        val videoUrl: String? = null,
        val videoBytes: ByteArray? = null,
        val videoMimeType: String? = null,
        val posterBytes: ByteArray? = null,
        val posterMimeType: String? = null,
        val slides: List<Slide> = emptyList(),
    ) {
        val hasPageHtml: Boolean get() = !pageHtml.isNullOrBlank()
        val hasEmbedHtml: Boolean get() = !embedHtml.isNullOrBlank()
        val hasVideoUrl: Boolean get() = !videoUrl.isNullOrBlank()
        val hasAnyEvidence: Boolean
            get() = hasPageHtml || hasEmbedHtml || hasVideoUrl || videoBytes != null ||
                posterBytes != null || slides.isNotEmpty()
    }

    /** What the parse reads from a post: its caption line, author and preview image. */
    data class AssistPayload(
        val caption: String?,
        val authorHandle: String?,
        val posterUrl: String?,
    )

    private val mutex = Mutex()
    private val documents = mutableMapOf<String, String>()

    /** Page, embed, video, poster and slides of the post named in [text]. */
    suspend fun fetchInitialAssist(text: String): Assist = fetchAssist(text, withSlides = true)

    /** Page and embed; video and poster only where the documents name them directly. */
    suspend fun fetchVideoIfReadily(text: String): Assist = fetchAssist(text, withSlides = false)

    /** Drops the documents kept for the post named in [text]. */
    suspend fun onSubmitted(text: String) {
        val url = postUrl(text) ?: return
        mutex.withLock { documents.keys.removeAll { it.startsWith(url) || it.contains(url.encodeURLParameter()) } }
    }

    /** Caption, author and preview image of the post named in [text]; null when none is found. */
    suspend fun resolveAssist(text: String): AssistPayload? {
        val url = postUrl(text) ?: return null
        val (page, embed) = fetchDocuments(url)
        val caption = metaContent(page, "og:description")
            ?: metaContent(page, "description")
            ?: fetchOEmbedCaption(url).ifBlank { null }
            ?: embedCaption(embed)
        val handle = CaptionSplitter.handleOf(
            USERNAME.find(embed)?.groupValues?.get(1) ?: USERNAME.find(page)?.groupValues?.get(1),
        )
        val poster = metaContent(page, "og:image") ?: EMBED_IMAGE.find(embed)?.groupValues?.get(1)?.let(::unescape)
        if (caption == null && handle == null && poster == null) return null
        return AssistPayload(caption = caption, authorHandle = handle, posterUrl = poster)
    }

    /** Body of [url], tried [retries] more times after a failure; "" when every try fails. */
    suspend fun fetchTextWithRetry(url: String, retries: Int): String {
        mutex.withLock { documents[url] }?.let { return it }
        repeat(retries.coerceAtLeast(0) + 1) { attempt ->
            try {
                val response = httpClient.get(url) {
                    header(HttpHeaders.UserAgent, USER_AGENT)
                    header(HttpHeaders.AcceptLanguage, "en-US,en;q=0.9")
                }
                if (response.status.isSuccess()) {
                    val body = response.bodyAsText()
                    mutex.withLock { documents[url] = body }
                    return body
                }
                log.debug(TAG) { "Fetch of $url returned ${response.status} (attempt ${attempt + 1})" }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                log.debug(TAG) { "Fetch of $url failed (attempt ${attempt + 1}): ${e.message}" }
            }
        }
        return ""
    }

    /** Caption ("title") from Instagram's oEmbed answer for the post at [url]; "" when unavailable. */
    suspend fun fetchOEmbedCaption(url: String): String {
        val body = fetchTextWithRetry("$OEMBED_URL${url.encodeURLParameter()}", 0)
        if (body.isBlank()) return ""
        return runCatching {
            (Json.parseToJsonElement(body) as? JsonObject)?.get("title")?.jsonPrimitive?.contentOrNull
        }.getOrNull().orEmpty()
    }

    private suspend fun fetchAssist(text: String, withSlides: Boolean): Assist {
        val url = postUrl(text) ?: return Assist()
        val (page, embed) = fetchDocuments(url)
        val videoUrl = extractVideoUrl(page) ?: extractVideoUrl(embed)
        val posterUrl = metaContent(page, "og:image") ?: EMBED_IMAGE.find(embed)?.groupValues?.get(1)?.let(::unescape)
        val video = videoUrl?.let { fetchMedia(it) }
        val poster = posterUrl?.let { fetchMedia(it) }
        val slides = if (withSlides) fetchSlides(page + "\n" + embed) else emptyList()
        return Assist(
            canonicalUrl = url,
            pageHtml = page.ifBlank { null },
            embedHtml = embed.ifBlank { null },
            videoUrl = videoUrl,
            videoBytes = video?.first,
            videoMimeType = video?.second,
            posterBytes = poster?.first,
            posterMimeType = poster?.second,
            slides = slides,
        )
    }

    /** Page and embed document; the captioned embed first, the plain embed when it gives nothing. */
    private suspend fun fetchDocuments(url: String): Pair<String, String> = coroutineScope {
        val page = async { SuspendIndexedUrlLambda(this@InstagramAssistFetcher, url, PAGE_RETRIES).runCoroutine(this) }
        val embed = async {
            CaptionedEmbedLambda(this@InstagramAssistFetcher, url, PAGE_RETRIES).runCoroutine(this)
                .ifBlank { EmbedLambda(this@InstagramAssistFetcher, url, 0).runCoroutine(this) }
        }
        page.await() to embed.await()
    }

    private suspend fun fetchSlides(html: String): List<Slide> {
        val urls = DISPLAY_URL.findAll(html).map { unescape(it.groupValues[1]) }.distinct().toList()
        // A single image is the poster, not a carousel.
        if (urls.size < 2) return emptyList()
        return urls.take(MAX_SLIDES).mapIndexedNotNull { index, url ->
            fetchMedia(url)?.let { (bytes, mime) ->
                if (mime.startsWith("video/")) {
                    Slide(index, videoBytes = bytes, videoMimeType = mime)
                } else {
                    Slide(index, imageBytes = bytes, imageMimeType = mime)
                }
            }
        }
    }

    /** Bytes and MIME type of a media URL; null when it can't be fetched or is too large. */
    private suspend fun fetchMedia(url: String): Pair<ByteArray, String>? {
        if (!DeviceCaptureFetcher.isSafeUrl(url)) return null
        return try {
            val response = httpClient.get(url) { header(HttpHeaders.UserAgent, USER_AGENT) }
            if (!response.status.isSuccess()) return null
            val bytes = response.readRawBytes()
            if (bytes.isEmpty() || bytes.size > MAX_MEDIA_BYTES) return null
            val mime = response.contentType()?.let { "${it.contentType}/${it.contentSubtype}" }
                ?: if (url.substringBefore('?').endsWith(".mp4")) "video/mp4" else "image/jpeg"
            bytes to mime
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.debug(TAG) { "Media fetch failed: ${e.message}" }
            null
        }
    }

    private fun embedCaption(embed: String): String? =
        EMBED_CAPTION.find(embed)?.groupValues?.get(1)
            ?.replace(TAG_PATTERN, " ")
            ?.let(::unescape)
            ?.replace(Regex("""\s+"""), " ")
            ?.trim()
            ?.ifEmpty { null }

    companion object {
        private const val TAG = "InstagramAssistFetcher"
        private const val PAGE_RETRIES = 1
        private const val MAX_SLIDES = 10
        private const val MAX_MEDIA_BYTES = 28 * 1024 * 1024
        private const val OEMBED_URL = "https://www.instagram.com/api/v1/oembed/?url="
        private const val USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15"

        private val POST_URL = Regex(
            """https?://(?:www\.|m\.)?instagram\.com/(?:[A-Za-z0-9._]+/)?(p|reels?|tv)/([A-Za-z0-9_-]+)""",
            RegexOption.IGNORE_CASE,
        )
        private val VIDEO_URL_JSON = Regex(""""video_url"\s*:\s*"([^"]+)"""")
        private val VIDEO_VERSIONS_JSON = Regex(""""video_versions"\s*:\s*\[\s*\{[^}]*?"url"\s*:\s*"([^"]+)"""")
        private val VIDEO_TAG = Regex("""<video[^>]+src="([^"]+)"""", RegexOption.IGNORE_CASE)
        private val DISPLAY_URL = Regex(""""display_url"\s*:\s*"([^"]+)"""")
        private val EMBED_IMAGE = Regex("""<img[^>]+class="[^"]*EmbeddedMediaImage[^"]*"[^>]+src="([^"]+)"""", RegexOption.IGNORE_CASE)
        private val EMBED_CAPTION = Regex("""<div class="Caption"[^>]*>([\s\S]*?)</div>""", RegexOption.IGNORE_CASE)
        private val USERNAME = Regex(""""(?:username|owner_username)"\s*:\s*"([A-Za-z0-9._]{1,30})"""")
        private val TAG_PATTERN = Regex("""<[^>]+>""")

        /** Canonical post URL ("https://www.instagram.com/p/CODE/") of the first post link in [text]. */
        fun postUrl(text: String): String? {
            val match = POST_URL.find(text) ?: return null
            val kind = match.groupValues[1].lowercase().let { if (it == "reels") "reel" else it }
            return "https://www.instagram.com/$kind/${match.groupValues[2]}/"
        }

        /** First video URL that an Instagram page or embed document names; null when none. */
        fun extractVideoUrl(html: String): String? {
            if (html.isBlank()) return null
            val raw = VIDEO_URL_JSON.find(html)?.groupValues?.get(1)
                ?: VIDEO_VERSIONS_JSON.find(html)?.groupValues?.get(1)
                ?: metaContent(html, "og:video:secure_url")
                ?: metaContent(html, "og:video")
                ?: VIDEO_TAG.find(html)?.groupValues?.get(1)
                ?: return null
            return unescape(raw).takeIf { it.startsWith("https://") }
        }

        private fun metaContent(html: String, property: String): String? {
            if (html.isBlank()) return null
            val escaped = Regex.escape(property)
            val pattern = Regex(
                """<meta[^>]+(?:property|name)="$escaped"[^>]+content="([^"]*)"|<meta[^>]+content="([^"]*)"[^>]+(?:property|name)="$escaped"""",
                RegexOption.IGNORE_CASE,
            )
            val match = pattern.find(html) ?: return null
            val value = match.groupValues[1].ifEmpty { match.groupValues[2] }
            return unescape(value).trim().ifEmpty { null }
        }

        /** Undoes JSON escapes (\/, \u0026) and HTML entities in a value taken from a document. */
        private fun unescape(value: String): String =
            CaptionSplitter.unescapeEntities(
                value.replace("\\/", "/")
                    .replace(Regex("""\\u([0-9a-fA-F]{4})""")) { it.groupValues[1].toInt(16).toChar().toString() },
            )
    }
}

// Stand-in for the product's backend ("Tangle"), which can't be had: capture of posts, read through the device, results into the collection.
package com.velnoro.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest

@Serializable
internal data class CaptureSubmitBody(
    val submissionId: String? = null,
    val sourceUrl: String? = null,
    val text: String? = null,
    val imageRef: String? = null,
    val imageBase64: String? = null,
    val pageHtml: String? = null,
    val embedHtml: String? = null,
    val parseIntent: String? = null,
)
@Serializable internal data class AckBody(val submissionId: String)
@Serializable internal data class FetchRequestBody(val url: String, val method: String = "GET", val kind: String? = null)
@Serializable internal data class FetchResultBody(val request: FetchRequestBody, val status: Int, val body: String, val finalUrl: String? = null)
@Serializable internal data class ReadBody(val status: String, val requests: List<FetchRequestBody> = emptyList(), val trackCount: Int? = null)
@Serializable internal data class UploadPlanRequestBody(val sha256: String, val mimeType: String, val sizeBytes: Long)
@Serializable internal data class UploadPlanBody(val mode: String, val ref: String, val mediaKey: String)
@Serializable internal data class MediaBody(val ref: String, val mediaKey: String, val publicUrl: String? = null)
@Serializable internal data class ClaimRequestBody(val deviceId: String, val enabledPlatforms: List<String> = emptyList())
@Serializable
internal data class CandidateBody(
    val platform: String, val idAtSource: String, val title: String, val artists: List<String>, val url: String? = null,
    val album: String? = null, val isrc: String? = null, val score: Double, val artworkUrl: String? = null, val bandId: Long? = null,
)
@Serializable internal data class ClaimBody(val status: String, val candidates: List<CandidateBody> = emptyList(), val searchedPlatforms: List<String> = emptyList(), val leaseExpiresAtMs: Long? = null)
@Serializable internal data class HintsRequestBody(val deviceId: String, val candidates: List<CandidateBody> = emptyList(), val completedPlatforms: List<String> = emptyList())
@Serializable internal data class HintsBody(val ok: Boolean = true)
@Serializable internal data class ReleaseBody(val title: String?, val artists: List<String> = emptyList(), val kind: String = "track", val url: String? = null)
@Serializable
internal data class ExtractionBody(
    val id: String, val postId: String, val kind: String, val title: String? = null, val artists: List<String> = emptyList(),
    val confidence: Double? = null, val provenance: List<String> = emptyList(), val updatedAtMs: Long,
)
@Serializable
internal data class PostParseBody(
    val postId: String,
    val parseStatus: String,
    val parseErrorCode: String? = null,
    val captionSnippet: String? = null,
    val updatedAtMs: Long,
)

/** One submitted post: its link or text and where its reading stands. */
internal class CapturePost(val id: String, val sourceUrl: String?, val text: String?, val pageHtml: String?, val parseIntent: String?) {
    var status = "pending"
    var releases: List<ReleaseBody> = emptyList()
    val candidates = mutableMapOf<String, MutableList<CandidateBody>>()
    val searchedPlatforms = mutableSetOf<String>()
    var leaseDevice: String? = null
    var leaseUntilMs = 0L
}

class CaptureData {
    internal val posts = mutableMapOf<String, CapturePost>()
    internal val media = mutableMapOf<String, ByteArray>()
}

private val URL_IN_TEXT = Regex("""https?://\S+""")
private val OG_TITLE = Regex("""<meta[^>]+property=["']og:title["'][^>]+content=["']([^"']+)["']""", RegexOption.IGNORE_CASE)
private val TITLE = Regex("""<title[^>]*>([^<]+)</title>""", RegexOption.IGNORE_CASE)
private const val LEASE_MS = 120_000L

private fun unescapeHtml(s: String) = s.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").trim()

private val TAG = Regex("<[^>]+>")
private val ARTIST_DASH_TITLE = Regex("""^\s*(?:\d+[.)]\s*)?([^\n<>]{1,80}?)\s[-–—]\s([^\n<>]{1,120}?)\s*$""")
/** Links to a track or release on the music platforms: host, then the path that names one. */
private val MUSIC_LINK = Regex(
    """https?://(?:open\.spotify\.com/(track|album)/\w+|soundcloud\.com/[\w-]+/(?!sets/)[\w-]+|soundcloud\.com/[\w-]+/(sets)/[\w-]+|""" +
        """[\w-]+\.bandcamp\.com/(track|album)/[\w-]+|music\.apple\.com/\S+/(album|song)/\S+|tidal\.com/(?:browse/)?(track|album)/\d+|""" +
        """(?:www\.)?youtube\.com/watch\?v=[\w-]+|youtu\.be/[\w-]+|(?:www\.)?discogs\.com/(release|master)/[\w-]+)""",
)

/**
 * Finds the releases a post names: the page's og:title or title and each "Artist - Title" line of the post's text or
 * page, and every link to a track or release on a music platform (its kind from the link, its title from the slug).
 */
internal fun releasesOf(text: String?, html: String?): List<ReleaseBody> {
    val found = mutableListOf<ReleaseBody>()
    html?.let { page -> (OG_TITLE.find(page) ?: TITLE.find(page))?.groupValues?.get(1)?.let(::unescapeHtml)?.let { found += artistDashTitle(it) ?: return@let } }
    val plain = listOfNotNull(text, html?.replace(TAG, "\n")?.let(::unescapeHtml)).joinToString("\n")
    plain.replace(URL_IN_TEXT, "\n").lines().mapNotNullTo(found, ::artistDashTitle)
    listOfNotNull(text, html).joinToString("\n").let { MUSIC_LINK.findAll(it) }.forEach { link ->
        val kind = if (link.groupValues.drop(1).any { it in setOf("album", "sets", "release", "master") }) "album" else "track"
        val url = link.value.trimEnd('"', '\'', ')', '.', ',')
        // Bandcamp, SoundCloud, Apple Music and Discogs links name the release in their last part; the others carry only an id.
        val slug = url.substringBefore('?').trimEnd('/').substringAfterLast('/').replace('-', ' ')
            .takeIf { Regex("bandcamp|soundcloud|apple|discogs").containsMatchIn(url) }
        val artist = Regex("""https?://([\w-]+)\.bandcamp\.com""").find(url)?.groupValues?.get(1)
            ?: Regex("""https?://soundcloud\.com/([\w-]+)/""").find(url)?.groupValues?.get(1)
        found += ReleaseBody(slug, listOfNotNull(artist), kind, url)
    }
    return found.distinctBy { Triple(it.title?.lowercase(), it.artists.map(String::lowercase), it.url) }
}

private fun artistDashTitle(line: String): ReleaseBody? {
    val match = ARTIST_DASH_TITLE.find(unescapeHtml(line)) ?: return null
    return ReleaseBody(match.groupValues[2].trim(), listOf(match.groupValues[1].trim()))
}

/** Writes the post's parse state into the account's collection, where the devices pull it from. */
private fun publishParse(store: BackendStore, account: Account, post: CapturePost) {
    val data = store.collections.computeIfAbsent(account.id) { CollectionData() }
    val now = System.currentTimeMillis()
    val payload = PostParseBody(post.id, post.status, if (post.status == "failed") "no_release_found" else null, post.text?.take(200), now)
    // One capture_extraction record a release, keyed "postId|sha256 of what it names", as the clients' SyncKeys build it.
    val extractions = post.releases.map { release ->
        val hash = BackendStore.hex(MessageDigest.getInstance("SHA-256").digest("${release.kind}\u0000${release.artists.joinToString("\u0000")}\u0000${release.title}\u0000${release.url.orEmpty()}".toByteArray()))
        val key = "${post.id.replace("\\", "\\\\").replace("|", "\\|")}|$hash"
        ExtractionBody(key, post.id, release.kind, release.title, release.artists, if (release.url != null) 0.9 else 0.6, listOf(release.url ?: "post"), now)
    }
    val seq = synchronized(data) {
        data.apply(Mutation("capture_post_parse", post.id, backendJson.encodeToString(PostParseBody.serializer(), payload), updatedAtMs = now), SERVER_WRITER)
        extractions.forEach { data.apply(Mutation("capture_extraction", it.id, backendJson.encodeToString(ExtractionBody.serializer(), it), updatedAtMs = now), SERVER_WRITER) }
        data.highestServerSeq
    }
    store.broadcast(account.id, backendJson.encodeToString(SyncHint.serializer(), SyncHint(highestServerSeq = seq)), kind = "collection")
}

/** The writer id of rows the stand-in itself puts into a collection. */
internal const val SERVER_WRITER = "server"

private fun CapturePost.link(): String? = sourceUrl ?: text?.let { URL_IN_TEXT.find(it)?.value }

/** Reads what the post itself carries; with only a link, the device is asked to fetch it. */
private fun read(post: CapturePost, fetched: List<FetchResultBody>) {
    val html = fetched.firstOrNull { it.status in 200..299 }?.body ?: post.pageHtml
    val releases = releasesOf(listOfNotNull(post.sourceUrl, post.text).joinToString("\n"), html)
    when {
        releases.isNotEmpty() -> { post.releases = releases; post.status = "done" }
        html == null && fetched.isEmpty() && post.link() != null -> post.status = "awaiting_device"
        else -> post.status = "failed"
    }
}

internal fun Route.captureRoutes(store: BackendStore) {
    suspend fun RoutingContext.capture(block: suspend (CaptureData, Account) -> Unit) {
        val account = store.accountFor(call) ?: return fail(HttpStatusCode.Unauthorized, "unauthorized")
        // Capture is a supporter feature.
        if (!account.paid) return fail(HttpStatusCode.Forbidden, "upgrade_required")
        block(store.captures.computeIfAbsent(account.id) { CaptureData() }, account)
    }
    post("/api/v1/capture/submit") {
        capture { data, account ->
            val body = runCatching { call.receive<CaptureSubmitBody>() }.getOrNull()
            val id = body?.submissionId?.trim()
            if (body == null || id.isNullOrEmpty()) return@capture fail(HttpStatusCode.BadRequest, "invalid_request")
            val post = synchronized(data) {
                if (data.posts[id] != null) return@synchronized null
                CapturePost(id, body.sourceUrl, body.text, body.pageHtml ?: body.embedHtml, body.parseIntent).also {
                    data.posts[id] = it
                    read(it, emptyList())
                }
            } ?: return@capture call.respond(HttpStatusCode.Conflict, AckBody(id))
            publishParse(store, account, post)
            call.respond(AckBody(id))
        }
    }
    post("/api/v1/capture/read/{id}") {
        capture { data, account ->
            val fetched = runCatching { call.receive<List<FetchResultBody>>() }.getOrDefault(emptyList())
            val post = synchronized(data) { data.posts[call.parameters["id"]] } ?: return@capture fail(HttpStatusCode.NotFound, "not_found")
            val reply = synchronized(post) {
                if (post.status == "awaiting_device" && fetched.isEmpty()) {
                    ReadBody("fetch", listOf(FetchRequestBody(post.link()!!, kind = "page")))
                } else {
                    if (post.status == "awaiting_device") read(post, fetched)
                    ReadBody(post.status, trackCount = post.releases.size)
                }
            }
            if (reply.status != "fetch") publishParse(store, account, post)
            call.respond(reply)
        }
    }
    post("/api/v1/capture/release/{id}") {
        // Reads the post again from the start.
        capture { data, account ->
            val post = synchronized(data) { data.posts[call.parameters["id"]] } ?: return@capture fail(HttpStatusCode.NotFound, "not_found")
            synchronized(post) { post.releases = emptyList(); read(post, emptyList()) }
            publishParse(store, account, post)
            call.respond(JsonObject(emptyMap()))
        }
    }
    delete("/api/v1/capture/{id}") {
        capture { data, account ->
            val post = synchronized(data) { data.posts.remove(call.parameters["id"]) } ?: return@capture fail(HttpStatusCode.NotFound, "not_found")
            val collection = store.collections.computeIfAbsent(account.id) { CollectionData() }
            synchronized(collection) {
                val existing = collection.records["capture_post_parse" to post.id]
                if (existing != null) collection.apply(Mutation("capture_post_parse", post.id, existing.payloadJson, deleted = true, updatedAtMs = System.currentTimeMillis()), SERVER_WRITER)
            }
            call.respond(JsonObject(emptyMap()))
        }
    }
    post("/api/v1/capture/media") {
        capture { data, _ ->
            val bytes = call.receiveChannel().toByteArray()
            if (bytes.isEmpty()) return@capture fail(HttpStatusCode.BadRequest, "empty_media")
            val sha = BackendStore.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
            synchronized(data) { data.media[sha] = bytes }
            call.respond(MediaBody("media:$sha", sha))
        }
    }
    post("/api/v1/capture/media/uploads") {
        capture { data, _ ->
            val body = runCatching { call.receive<UploadPlanRequestBody>() }.getOrNull() ?: return@capture fail(HttpStatusCode.BadRequest, "invalid_request")
            val sha = body.sha256.lowercase()
            // No signed direct upload here: bytes not yet held go through the regular media upload.
            val present = synchronized(data) { data.media.containsKey(sha) }
            call.respond(UploadPlanBody(if (present) "ALREADY_PRESENT" else "UPLOAD", "media:$sha", sha))
        }
    }
    post("/api/v1/capture/extractions/{postId}/{hash}/search-claim") {
        capture { data, _ ->
            val body = runCatching { call.receive<ClaimRequestBody>() }.getOrNull() ?: return@capture fail(HttpStatusCode.BadRequest, "invalid_request")
            val post = synchronized(data) { data.posts[call.parameters["postId"]] } ?: return@capture fail(HttpStatusCode.NotFound, "not_found")
            val now = System.currentTimeMillis()
            val reply = synchronized(post) {
                val hash = call.parameters["hash"]!!
                val known = post.candidates[hash].orEmpty().filter { it.platform in body.enabledPlatforms || body.enabledPlatforms.isEmpty() }
                when {
                    body.enabledPlatforms.isNotEmpty() && post.searchedPlatforms.containsAll(body.enabledPlatforms) -> ClaimBody("done", known, post.searchedPlatforms.toList())
                    post.leaseDevice != null && post.leaseDevice != body.deviceId && post.leaseUntilMs > now -> ClaimBody("leased", known, post.searchedPlatforms.toList(), post.leaseUntilMs)
                    else -> {
                        post.leaseDevice = body.deviceId
                        post.leaseUntilMs = now + LEASE_MS
                        ClaimBody("claimed", known, post.searchedPlatforms.toList(), post.leaseUntilMs)
                    }
                }
            }
            call.respond(reply)
        }
    }
    post("/api/v1/capture/extractions/{postId}/{hash}/match-hints") {
        capture { data, _ ->
            val body = runCatching { call.receive<HintsRequestBody>() }.getOrNull() ?: return@capture fail(HttpStatusCode.BadRequest, "invalid_request")
            val post = synchronized(data) { data.posts[call.parameters["postId"]] } ?: return@capture fail(HttpStatusCode.NotFound, "not_found")
            synchronized(post) {
                val list = post.candidates.getOrPut(call.parameters["hash"]!!) { mutableListOf() }
                body.candidates.forEach { c -> list.removeAll { it.platform == c.platform && it.idAtSource == c.idAtSource }; list += c }
                post.searchedPlatforms += body.completedPlatforms
                if (post.leaseDevice == body.deviceId) post.leaseDevice = null
            }
            call.respond(HintsBody())
        }
    }
}

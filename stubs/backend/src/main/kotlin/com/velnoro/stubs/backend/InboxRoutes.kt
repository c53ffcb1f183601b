// Stand-in for the product's backend ("Tangle"), which can't be had: inbox follows of RSS/Atom feeds and the releases they list.
package com.velnoro.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import org.w3c.dom.Element
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory

@Serializable internal data class ResolveBody(val address: String, val fediverse: Boolean = false, val musicServers: Boolean = false)
@Serializable internal data class FoundBody(val name: String, val kind: String, val pageUrl: String? = null, val entryCount: Int? = null)
@Serializable internal data class FeedOptionBody(val protocol: String, val url: String, val format: String, val recommended: Boolean = false)
@Serializable internal data class ResolvedBody(val found: FoundBody? = null, val options: List<FeedOptionBody> = emptyList(), val problem: String? = null, val problemHost: String? = null)
@Serializable internal data class FollowRequestBody(val address: String, val protocol: String, val url: String, val fediverse: Boolean = false)
@Serializable internal data class FollowPatchBody(val paused: Boolean)
@Serializable internal data class HandleRequestBody(val name: String)
@Serializable internal data class EntryStateBody(val state: String)
@Serializable internal data class HandleBody(val name: String, val host: String, val address: String, val actorUrl: String)

@Serializable
internal data class FollowBody(
    val id: String,
    val kind: String,
    val name: String,
    val address: String,
    val protocol: String,
    val format: String,
    val feedUrl: String,
    val pageUrl: String? = null,
    val followedAtMs: Long,
    val paused: Boolean = false,
    val lastCheckedAtMs: Long? = null,
    val problem: String? = null,
    val problemHost: String? = null,
)

@Serializable
internal data class EntryBody(
    val id: String,
    val followId: String,
    val kind: String,
    val title: String,
    val pageUrl: String? = null,
    val publisherName: String,
    val format: String,
    val publishedAtMs: Long? = null,
    val arrivedAtMs: Long,
    val state: String,
    val stateChangedAtMs: Long? = null,
)

@Serializable
internal data class SnapshotInboxBody(val follows: List<FollowBody>, val entries: List<EntryBody>, val checkedAtMs: Long? = null, val handle: HandleBody? = null, val handleHost: String)

/** One account's inbox; guarded by its own monitor. */
class InboxData {
    internal val follows = mutableListOf<FollowBody>()
    internal val entries = mutableListOf<EntryBody>()
    /** Entry ids already seen per follow, so a re-check adds only new items. */
    internal val seen = mutableMapOf<String, MutableSet<String>>()
    internal var handle: HandleBody? = null
    var checkedAtMs: Long? = null
}

/** A feed read from the web: its title, page and items (guid, title, link, published). */
internal data class Feed(val format: String, val title: String, val pageUrl: String?, val items: List<FeedItem>)
internal data class FeedItem(val guid: String, val title: String, val link: String?, val publishedAtMs: Long?)

private val http: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build()

private suspend fun fetchText(url: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        val response = http.send(HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(20)).GET().build(), HttpResponse.BodyHandlers.ofString())
        response.body().takeIf { response.statusCode() in 200..299 }
    }.getOrNull()
}

/** Parses RSS 2.0 or Atom; null when the text is neither. */
internal fun parseFeed(text: String): Feed? = runCatching {
    val factory = DocumentBuilderFactory.newInstance().apply {
        isNamespaceAware = false
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    val root = factory.newDocumentBuilder().parse(text.byteInputStream()).documentElement
    fun Element.child(name: String): Element? = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().firstOrNull { it.tagName == name }
    fun Element.children(name: String): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }
    fun Element.text(name: String): String? = child(name)?.textContent?.trim()?.takeIf { it.isNotEmpty() }
    when (root.tagName) {
        "rss" -> {
            val channel = root.child("channel") ?: return@runCatching null
            Feed("rss", channel.text("title") ?: "Feed", channel.text("link"), channel.children("item").mapNotNull { item ->
                val title = item.text("title") ?: return@mapNotNull null
                val link = item.text("link")
                FeedItem(item.text("guid") ?: link ?: title, title, link, item.text("pubDate")?.let { date(it, DateTimeFormatter.RFC_1123_DATE_TIME) })
            })
        }
        "feed" -> {
            val page = root.children("link").firstOrNull { it.getAttribute("rel").ifEmpty { "alternate" } == "alternate" }?.getAttribute("href")
            Feed("atom", root.text("title") ?: "Feed", page, root.children("entry").mapNotNull { entry ->
                val title = entry.text("title") ?: return@mapNotNull null
                val link = entry.children("link").firstOrNull { it.getAttribute("rel").ifEmpty { "alternate" } == "alternate" }?.getAttribute("href")
                FeedItem(entry.text("id") ?: link ?: title, title, link, (entry.text("published") ?: entry.text("updated"))?.let { date(it, DateTimeFormatter.ISO_OFFSET_DATE_TIME) })
            })
        }
        else -> null
    }
}.getOrNull()

private fun date(text: String, format: DateTimeFormatter): Long? = runCatching {
    if (format == DateTimeFormatter.ISO_OFFSET_DATE_TIME) OffsetDateTime.parse(text).toInstant().toEpochMilli()
    else ZonedDateTime.parse(text, format).toInstant().toEpochMilli()
}.getOrNull()

private val FEED_LINK = Regex("""<link\b[^>]*type=["']application/(rss|atom)\+xml["'][^>]*>""", RegexOption.IGNORE_CASE)
private val HREF = Regex("""href=["']([^"']+)["']""", RegexOption.IGNORE_CASE)

/** Reads the follow's feed and adds the items it hasn't seen yet as new entries. */
private suspend fun check(data: InboxData, followId: String) {
    val follow = synchronized(data) { data.follows.firstOrNull { it.id == followId } } ?: return
    val now = System.currentTimeMillis()
    val feed = fetchText(follow.feedUrl)?.let(::parseFeed)
    synchronized(data) {
        val index = data.follows.indexOfFirst { it.id == followId }.takeIf { it >= 0 } ?: return
        data.checkedAtMs = now
        if (feed == null) {
            data.follows[index] = follow.copy(lastCheckedAtMs = now, problem = "unreachable", problemHost = runCatching { URI(follow.feedUrl).host }.getOrNull())
            return
        }
        data.follows[index] = follow.copy(lastCheckedAtMs = now, problem = null, problemHost = null)
        val seen = data.seen.getOrPut(followId) { mutableSetOf() }
        feed.items.filter { seen.add(it.guid) }.forEach { item ->
            data.entries += EntryBody("$followId:${BackendStore.hex(java.security.MessageDigest.getInstance("SHA-256").digest(item.guid.toByteArray())).take(16)}", followId, "release", item.title, item.link, follow.name, feed.format, item.publishedAtMs, now, "new")
        }
    }
}

private fun InboxData.find(ref: String?): FollowBody? =
    follows.firstOrNull { it.id == ref || it.address.equals(ref, ignoreCase = true) || it.feedUrl == ref }

private fun RoutingContext.host(): String = call.request.origin.serverHost

internal fun Route.inboxRoutes(store: BackendStore) {
    suspend fun RoutingContext.inbox(): InboxData? {
        val account = store.accountFor(call) ?: return null.also { fail(HttpStatusCode.Unauthorized, "unauthorized") }
        return store.inbox.computeIfAbsent(account.id) { InboxData() }
    }
    get("/inbox") {
        val data = inbox() ?: return@get
        call.respond(synchronized(data) { SnapshotInboxBody(data.follows.toList(), data.entries.sortedByDescending { it.publishedAtMs ?: it.arrivedAtMs }, data.checkedAtMs, data.handle, host()) })
    }
    post("/inbox/resolve") {
        inbox() ?: return@post
        val body = runCatching { call.receive<ResolveBody>() }.getOrNull() ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        val address = body.address.trim()
        if (!address.startsWith("http://") && !address.startsWith("https://")) return@post call.respond(ResolvedBody(problem = "unsupported_address"))
        val text = fetchText(address) ?: return@post call.respond(ResolvedBody(problem = "unreachable", problemHost = runCatching { URI(address).host }.getOrNull()))
        val feed = parseFeed(text)
        if (feed != null) {
            return@post call.respond(ResolvedBody(FoundBody(feed.title, "feed", feed.pageUrl, feed.items.size), listOf(FeedOptionBody(feed.format, address, feed.format, recommended = true))))
        }
        // A web page: offer the feeds it names in its <link rel="alternate"> tags.
        val options = FEED_LINK.findAll(text).mapNotNull { m ->
            val href = HREF.find(m.value)?.groupValues?.get(1) ?: return@mapNotNull null
            val format = m.groupValues[1].lowercase()
            FeedOptionBody(format, URI(address).resolve(href).toString(), format)
        }.toList().mapIndexed { i, o -> o.copy(recommended = i == 0) }
        val title = Regex("<title>([^<]*)</title>", RegexOption.IGNORE_CASE).find(text)?.groupValues?.get(1)?.trim()
        call.respond(if (options.isEmpty()) ResolvedBody(problem = "no_feed") else ResolvedBody(FoundBody(title ?: address, "page", address), options))
    }
    post("/inbox/follows") {
        val data = inbox() ?: return@post
        val body = runCatching { call.receive<FollowRequestBody>() }.getOrNull() ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        val feed = fetchText(body.url)?.let(::parseFeed) ?: return@post fail(HttpStatusCode.UnprocessableEntity, "not_a_feed")
        val follow = synchronized(data) {
            data.find(body.url) ?: FollowBody(store.newId(), "feed", feed.title, body.address, body.protocol, feed.format, body.url, feed.pageUrl, System.currentTimeMillis())
                .also { data.follows += it }
        }
        check(data, follow.id)
        call.respond(synchronized(data) { data.find(follow.id)!! })
    }
    patch("/inbox/follows/{handle}") {
        val data = inbox() ?: return@patch
        val body = runCatching { call.receive<FollowPatchBody>() }.getOrNull() ?: return@patch fail(HttpStatusCode.BadRequest, "invalid_request")
        val updated = synchronized(data) {
            val follow = data.find(call.parameters["handle"]) ?: return@synchronized null
            follow.copy(paused = body.paused).also { data.follows[data.follows.indexOf(follow)] = it }
        } ?: return@patch fail(HttpStatusCode.NotFound, "not_found")
        call.respond(updated)
    }
    delete("/inbox/follows/{handle}") {
        val data = inbox() ?: return@delete
        val removed = synchronized(data) {
            val follow = data.find(call.parameters["handle"]) ?: return@synchronized false
            data.follows.remove(follow)
            data.entries.removeAll { it.followId == follow.id }
            data.seen.remove(follow.id)
            true
        }
        if (removed) call.respond(JsonObject(emptyMap())) else fail(HttpStatusCode.NotFound, "not_found")
    }
    post("/inbox/follows/{handle}/check") {
        val data = inbox() ?: return@post
        val follow = synchronized(data) { data.find(call.parameters["handle"]) } ?: return@post fail(HttpStatusCode.NotFound, "not_found")
        check(data, follow.id)
        call.respond(synchronized(data) { data.find(follow.id)!! })
    }
    post("/inbox/follows/{handle}/ask-again") {
        // Feeds need no approval, so asking again is a fresh check.
        val data = inbox() ?: return@post
        val follow = synchronized(data) { data.find(call.parameters["handle"]) } ?: return@post fail(HttpStatusCode.NotFound, "not_found")
        check(data, follow.id)
        call.respond(synchronized(data) { data.find(follow.id)!! })
    }
    post("/inbox/follows/{handle}/reject") {
        // No one can ask to follow a stand-in handle, so there is never a pending follow to turn down.
        inbox() ?: return@post
        fail(HttpStatusCode.NotFound, "not_found")
    }
    put("/inbox/handle") {
        val data = inbox() ?: return@put
        val name = runCatching { call.receive<HandleRequestBody>() }.getOrNull()?.name?.trim()?.removePrefix("@")
        if (name == null || !Regex("^[A-Za-z0-9_]{1,30}$").matches(name)) return@put fail(HttpStatusCode.BadRequest, "invalid_handle")
        val taken = store.inbox.values.any { it !== data && synchronized(it) { it.handle?.name.equals(name, ignoreCase = true) } }
        if (taken) return@put fail(HttpStatusCode.Conflict, "handle_taken")
        val origin = call.request.origin
        val handle = HandleBody(name, host(), "@$name@${host()}", "${origin.scheme}://${origin.serverHost}:${origin.serverPort}/users/$name")
        synchronized(data) { data.handle = handle }
        call.respond(handle)
    }
    delete("/inbox/handle") {
        val data = inbox() ?: return@delete
        synchronized(data) { data.handle = null }
        call.respond(JsonObject(emptyMap()))
    }
    patch("/inbox/entries/{id}") {
        val data = inbox() ?: return@patch
        val state = runCatching { call.receive<EntryStateBody>() }.getOrNull()?.state ?: return@patch fail(HttpStatusCode.BadRequest, "invalid_request")
        val entry = synchronized(data) {
            val index = data.entries.indexOfFirst { it.id == call.parameters["id"] }.takeIf { it >= 0 } ?: return@synchronized null
            data.entries[index].copy(state = state, stateChangedAtMs = System.currentTimeMillis()).also { data.entries[index] = it }
        } ?: return@patch fail(HttpStatusCode.NotFound, "not_found")
        call.respond(entry)
    }
}

package com.velnoro.platform.spotify.api

import com.velnoro.djlibrary.domain.core.CoreContext
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.IncompleteReadException
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.SearchKind
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.spotify.models.SpotifyTrackItem
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

open class SpotifyApi(
    private val httpClient: RetryingHttpClient,
    private val coreContext: CoreContext,
    private val json: Json,
    private val logger: Logger2,
    private val clock: Clock,
) : SearchProvider {

    private class PageChunk(
        val items: List<SpotifyTrackItem>,
        /** Raw item count before filtering. */
        val listedCount: Int,
        val next: String?,
        val total: Int?,
    )

    /**
     * Memoizes a playlist page briefly so it can be reused while it is still fresh.
     */
    private class CacheEntry(
        val items: List<SpotifyTrackItem>,
        val total: Int?,
        val hasMore: Boolean,
        val readAtMs: Long,
    )

    /**
     * Read and written only under mutex.
     */
    private val pageCache = mutableMapOf<String, CacheEntry>()
    private val mutex = Mutex()

    /**
     * Moves `rangeLength` items starting at `rangeStart` so they sit before `insertBefore`.
     */
    open suspend fun reorderPlaylistItems(
        playlistId: String,
        rangeStart: Int,
        insertBefore: Int,
        rangeLength: Int = 1,
        snapshotId: String? = null,
    ) {
        withAccessToken { token ->
            val url = "https://api.spotify.com/v1/playlists/$playlistId/items"
            val body = buildJsonObject {
                put("range_start", rangeStart)
                put("insert_before", insertBefore)
                put("range_length", rangeLength)
                // The key is omitted when null instead of being sent as a JSON null.
                if (snapshotId != null) {
                    put("snapshot_id", snapshotId)
                }
            }
            val configure: HttpRequestBuilder.() -> Unit = {
                method = HttpMethod.Put
                header("Authorization", "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody(Json.encodeToString(body))
            }
            val response = withRetry { httpClient.request(url, configure) }
            // Any non-2xx status left after retries surfaces as an exception; nothing is returned
            // on success.
            if (!response.status.isSuccess()) {
                throw Exception("Failed to reorder playlist items: ${response.status}")
            }
        }
    }

    /**
     * Parses the raw JSON of a playlist into a cache entry.
     *
     * A page is admitted only when it carries the playlist's entire item list
     * and every item decodes into a complete object. Anything less yields null.
     */
    private fun parseCachedPage(raw: String): CacheEntry? {
        val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null

        // The listing sits under "tracks", or else under "items".
        val page = root["tracks"] as? JsonObject ?: root["items"] as? JsonObject ?: return null
        // A junk page with no items array can never be whole.
        val rawItems = page["items"] as? JsonArray ?: return null

        // A reply starting past the first item is the rest of a longer playlist,
        // never the whole of one.
        val offset = (page["offset"] as? JsonPrimitive)?.intOrNull ?: 0
        if (offset != 0) return null

        // Decoding failures are dropped here and caught by the size check below.
        val items = rawItems.mapNotNull { element ->
            kotlin.runCatching { json.decodeFromJsonElement<SpotifyTrackItem>(element) }.getOrNull()
        }
        // An entry that failed to decode means this page is not the whole list.
        if (items.size != rawItems.size) return null

        val total = (page["total"] as? JsonPrimitive)?.intOrNull
        // A JSON null next has no content, so it counts as no continuation.
        val hasMore = (page["next"] as? JsonPrimitive)?.contentOrNull != null

        // A page advertising a continuation with no items behind it is malformed.
        if (hasMore && items.isEmpty()) return null
        // An unknown or mismatched total cannot prove the first page is complete.
        if (!hasMore && (total == null || items.size != total)) return null

        // The age is counted from parse time, not from when the response arrived.
        return CacheEntry(items, total, hasMore, clock.now().toEpochMilliseconds())
    }

    private suspend fun takeCachedPage(cacheKey: String): CacheEntry? {
        // Removing on lookup makes each cached page single-use, and a stale entry is dropped
        // rather than left behind.
        val entry = mutex.withLock { pageCache.remove(cacheKey) } ?: return null
        val age = clock.now().toEpochMilliseconds() - entry.readAtMs
        // Entries are usable for 30 seconds after parsing; a negative age, from the clock stepping
        // backwards, is also refused.
        return entry.takeIf { age in 0..30_000L }
    }

    @Suppress("NestedBlockDepth")
    private fun parsePlaylistPage(raw: String, playlistId: String): PageChunk {
        val body = try {
            json.parseToJsonElement(raw).jsonObject
        } catch (e: Exception) {
            // A non-JSON body is reported as an incomplete read rather than a serialization error.
            throw IncompleteReadException("Spotify playlist $playlistId returned a page that is not JSON", e)
        }
        val rawItems = body["items"] as? JsonArray
            ?: throw IncompleteReadException("Spotify playlist $playlistId returned a page without items")
        // Items that fail to decode are skipped.
        val items = ArrayList<SpotifyTrackItem>()
        rawItems.forEach { element ->
            kotlin.runCatching {
                json.decodeFromJsonElement<SpotifyTrackItem>(element)
            }.getOrNull()?.let { item -> items += item }
        }
        logger.w {
            "Spotify playlist $playlistId: decoded ${items.size} of ${rawItems.size} items"
        }
        // listedCount keeps the raw array size, so items skipped during decoding remain visible as
        // the gap between it and items.size.
        return PageChunk(
            items = items,
            listedCount = rawItems.size,
            next = (body["next"] as? JsonPrimitive)?.contentOrNull,
            total = (body["total"] as? JsonPrimitive)?.intOrNull,
        )
    }

    override suspend fun search(r: SearchKind, query: String): ProviderSearchResponse? = searchImpl(this, r, query)
}

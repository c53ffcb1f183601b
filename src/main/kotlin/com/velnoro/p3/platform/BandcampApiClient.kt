/*
 * Talks to Bandcamp's web and JSON endpoints to find a fan id, page through a fan's collection or
 * wishlist, run autocomplete searches and fill in search matches with tralbum details. Every
 * request runs inside the dispatcher's throttle around the text fetcher, and a null body is
 * decoded as an empty string with the shared Json instance. Search hits become BandcampMatch
 * values through toSearchMatch. enrichMatch then finds a track id, from the embedded track or
 * through the permalink resolver, fetches details for it and merges them into a copy of the match.
 */
package com.velnoro.p3.platform

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.domain.merge.normalizeText
import com.velnoro.music.platform.AlbumDetailsResponse
import com.velnoro.music.platform.BandcampSearchHit
import com.velnoro.music.platform.BandcampTrackMatch
import com.velnoro.music.platform.CollectionItemsPage
import com.velnoro.music.platform.CollectionResponse
import com.velnoro.music.platform.CollectionTracklistEntry
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.SearchProvider
import com.velnoro.music.platform.SearchResponse
import com.velnoro.music.platform.TextFetcher
import com.velnoro.music.platform.TrackQuery
import com.velnoro.music.platform.Tralbum
import com.velnoro.music.platform.TralbumDetailsRequest
import com.velnoro.music.platform.artUrl
import com.velnoro.music.platform.normalizeArtUrls
import com.velnoro.music.platform.stripLeadingText
import com.velnoro.platform.search.permalink.BandcampCopyIds
import com.velnoro.platform.search.permalink.CopyIdResolver
import com.velnoro.platform.search.permalink.HttpPermalinkSource
import com.velnoro.platform.search.permalink.PermalinkUtils
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.round
import kotlin.time.Clock

public class BandcampApiClient(
    private val http: TextFetcher,
    private val json: Json,
    private val dispatcher: RateLimiter
) : SearchProvider {

    override val sourceType: SourceType = SourceType.Bandcamp

    /**
     * Always reports true without making a request.
     */
    override suspend fun isAvailable(): Boolean {
        return true
    }

    public suspend fun fetchFanId(username: String): Long {
        // The id is scraped from the profile page, where embedded JSON is HTML-escaped. A null
        // body, a missing pattern or digits too large for Long all end in
        // IllegalArgumentException.
        val html = dispatcher.throttle {http.fetch("https://bandcamp.com/$username")}
        val regex = Regex("""&quot;fan_id&quot;:(\d+)""")
        return regex.find(html.orEmpty())?.groups?.get(1)?.value?.toLongOrNull()
            ?: throw IllegalArgumentException("Could not find Bandcamp user ID for $username")
    }

    /**
     * Collection and wishlist share one request and differ only in search_type.
     */
    public suspend fun fetchCollection(fanId: Long): CollectionResponse {
        return fetchSearchItems(fanId, "collection")
    }

    public suspend fun fetchWishlist(fanId: Long): CollectionResponse {
        return fetchSearchItems(fanId, "wishlist")
    }

    /**
     * Fetch multiple pages of the collection until [shouldStop] returns true, no more pages are available
     * or limit is reached.
     */
    public suspend fun fetchCollectionPages(
        fanId: Long,
        count: Int,
        shouldStop: (List<Tralbum>) -> Boolean
    ): CollectionResponse {
        val allItems = mutableListOf<Tralbum>()
        val allTracklists = mutableMapOf<String, List<CollectionTracklistEntry>>()
        // The first cursor is built from the current time, e.g. "1700000000::a::", so paging
        // starts from the newest items and moves older through each page's last token.
        var cursor: String = "${Clock.System.now().epochSeconds}::a::"

        // Each request asks for 500 items whatever count is, so the result can overshoot and is
        // trimmed at the end.
        while (allItems.size < count) {
            val requestData = "{\"fan_id\": $fanId, \"older_than_token\": \"$cursor\", \"count\": 500}"

            val response = dispatcher.throttle { 
                http.fetchWithKey("https://bandcamp.com/api/fancollection/1/collection_items", requestData)
            }
            val result = json.decodeFromString<CollectionItemsPage>(response.orEmpty())
            
            allItems.addAll(result.items)
            // Tracklists from later pages replace earlier entries under the same key.
            result.tracklists?.let { allTracklists.putAll(it) }

            val nextCursor = result.items.lastOrNull()?.token
            // Stops when the server reports no more items, the last item has no token, or the
            // token did not advance, which prevents re-requesting the same page forever. It also
            // stops when shouldStop accepts the page just fetched; shouldStop sees only that page,
            // not everything gathered so far.
            if (!result.moreAvailable || nextCursor == null || nextCursor == cursor || shouldStop(result.items)) {
                break
            }
            cursor = nextCursor
        }

        // For count 600, two pages of 500 give 1000 items, and take keeps the first 600. The
        // tracklist map is not trimmed.
        return CollectionResponse(allItems.take(count), allTracklists)
    }

    private suspend fun fetchSearchItems(fanId: Long, searchType: String): CollectionResponse {
        val url = "https://bandcamp.com/api/fancollection/1/search_items"
        val requestData = """
            {
                "fan_id": $fanId,
                "search_key": "",
                "search_type": "$searchType"
            }
        """.trimIndent()

        val collection = dispatcher.throttle {  http.fetchWithKey(url, requestData) }
        return json.decodeFromString<CollectionResponse>(collection.orEmpty())
    }

    /**
     * The request body is the serialized TralbumDetailsRequest, and the response is decoded as
     * AlbumDetailsResponse.
     */
    public suspend fun fetchAlbumDetails(bandId: Long, trackId: Long, itemType: String): AlbumDetailsResponse {
        val url = "https://bandcamp.com/api/mobile/26/tralbum_details"
        val response = dispatcher.throttle { http.fetchWithKey(url, json.encodeToString(
            TralbumDetailsRequest(bandId,trackId,itemType)
        )) }
        return json.decodeFromString<AlbumDetailsResponse>(response.orEmpty())
    }

    /**
     * Only text goes into the query, with filter "t".
     */
    override suspend fun search(track: TrackQuery, text: String): ProviderSearchResponse {
        val encodedQuery = text.encodeURLParameter()
        val url = buildFuzzySearchUrl(encodedQuery, filter = "t")
        val response = dispatcher.throttle {http.fetch(url)}
        val results = json.decodeFromString<SearchResponse>(response.orEmpty()).results
        return ProviderSearchResponse(
            candidates = results.map { it.toSearchMatch() }
        )
    }

    /**
     * Same as search but with filter "a". toSearchMatch gives hits of type "a" an album equal to
     * their name.
     */
    suspend fun searchDefault(track: TrackQuery, text: String): ProviderSearchResponse {
        val encodedQuery = text.encodeURLParameter()
        val url = buildFuzzySearchUrl(encodedQuery, filter = "a")
        val response = dispatcher.throttle {http.fetch(url)}
        val results = json.decodeFromString<SearchResponse>(response.orEmpty()).results
        return ProviderSearchResponse(
            candidates = results.map { it.toSearchMatch() }
        )
    }

    /**
     * Enriches a BandcampMatch with full metadata from the tralbum details API.
     * 
     * - Uses the embedded track data if it has a track id, otherwise resolves ids from the permalink
     * - Fetches album details from API to populate missing fields
     * - Normalizes URL from API response
     */
    public suspend fun enrichMatch(match: SearchMatch.BandcampMatch): SearchMatch.BandcampMatch {
        // 1. Resolve basic info if missing (checking permalink redirect)
        val partial = match.track?.takeIf { it.id != 0L } 
            ?: resolveMatchInfo(match) 
            ?: return match

        // 2. Fetch full details from API
        val details = fetchAlbumDetails(
            bandId = partial.bandId.takeIf { it != 0L } ?: 1L,
            trackId = partial.id,
            itemType = partial.type.takeIf { it.isNotBlank() } ?: "t"
        )
        
        // The details request above used bandId 1 when the partial's was 0, and type "t" when it
        // was blank. A track matching by id or by normalized title is preferred; otherwise the
        // first track is used. With no tracks, detailedTrack is null.
        val albumTracks = details.tracks.orEmpty()
        val detailedTrack = albumTracks.firstOrNull { 
            it.trackId == partial.id || normalizeText(it.title) == normalizeText(partial.name) 
        } ?: albumTracks.firstOrNull()

        // 3. Resolve best art and URL
        val finalArtId = details.artId?.takeIf { it != 0L } ?: partial.artId.takeIf { it != 0L }
        // A non-blank image already on the match wins. Otherwise the URL is built from the art id,
        // preferring the one from details.
        val finalImg = partial.img?.trim()?.takeIf { it.isNotEmpty() } 
            ?: finalArtId?.let { artUrl(it) }
        // Falls back to the match's own webUrl when details carry no URL.
        val finalUrl = stripLeadingText(details.bandcampUrl ?: match.webUrl)

        // When detailedTrack is null, durationSeconds and streamingUrl become null even if the
        // partial had them. Durations are rounded, so 215.6 gives 216. bandId keeps a non-zero
        // partial value, then uses details.band.id, and otherwise stays 0.
        return match.copy(
            webUrl = finalUrl,
            track = partial.copy(
                name = detailedTrack?.title ?: partial.name,
                bandName = partial.bandName.takeIf { it.isNotBlank() } ?: details.tralbumArtist,
                bandId = partial.bandId.takeIf { it != 0L } ?: details.band?.id ?: partial.bandId,
                artId = finalArtId ?: partial.artId,
                img = finalImg,
                durationSeconds = detailedTrack?.duration?.let { round(it).toLong() },
                album = detailedTrack?.albumTitle ?: partial.album,
                streamingUrl = detailedTrack?.streamingUrl?.mp3128,
                albumId = partial.albumId ?: details.albumId?.takeIf { it != 0L }
            )
        )
    }

    /**
     * A webUrl that is a non-zero numeric id is used directly as the track id with no album id.
     * Any other value goes through the permalink resolver. A null result makes enrichMatch return
     * the match unchanged.
     */
    private suspend fun resolveMatchInfo(match: SearchMatch.BandcampMatch): BandcampTrackMatch? {
        val permalink = match.webUrl.trim()
        val copyIds = if (PermalinkUtils.isNonZeroId(permalink)) {
            BandcampCopyIds(trackId = permalink.toLong(), albumId = null)
        } else {
            permalinkResolver.resolveCopyIds(permalink)
        }

        // Starts from the match's track, or a blank placeholder, and forces type "t" with the
        // resolved id. An album id already on the track takes precedence over the resolved one.
        return copyIds?.let {
            (match.track ?: BandcampTrackMatch(
                name = "",
                bandName = "",
                type = "t",
                bandId = 0L,
                id = 0L,
                artId = 0L,
                imgId = null,
                img = null
            )).copy(
                type = "t",
                id = it.trackId,
                albumId = match.track?.albumId ?: it.albumId
            )
        }
    }

    /**
     * A class-body property, so it is initialized during construction, before any method can reach
     * resolveMatchInfo.
     */
    private val permalinkResolver = CopyIdResolver(
        object : HttpPermalinkSource {
            // params are ignored. Any failure other than cancellation becomes null, so permalink
            // resolution fails softly while coroutine cancellation still propagates.
            override suspend fun fetchBody(url: String, params: Map<String, String>): String? {
                return try {
                    dispatcher.throttle { http.fetch(url) }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    null
                }
            }

            // Never offers a redirect target, so the resolver has only page bodies to work from.
            override suspend fun resolveRedirect(url: String): String? = null
        }
    )

    /**
     * The query must already be URL-encoded. filter picks "t" for search or "a" for searchDefault.
     */
    private fun buildFuzzySearchUrl(encodedQuery: String, filter: String): String {
        val filterParam = "filter=$filter"
        return "https://bandcamp.com/api/fuzzysearch/2/app_autocomplete?q=$encodedQuery&$filterParam&param_with_locations=1"
    }

    /**
     * Cleans the hit's url and image before building the match; only hits of type "a" get an album
     * name, taken from the hit's name.
     */
    private fun BandcampSearchHit.toSearchMatch(): SearchMatch.BandcampMatch {
        val resolvedUrl = stripLeadingText(url)
        val resolvedImg = normalizeArtUrls(img)
        return SearchMatch.BandcampMatch(
            webUrl = resolvedUrl,
            track = BandcampTrackMatch(
                name = name,
                bandName = bandName,
                type = type,
                bandId = bandId,
                id = id,
                artId = artId,
                imgId = imgId,
                img = resolvedImg,
                album = if (type == "a") name else null
            )
        )
    }
}

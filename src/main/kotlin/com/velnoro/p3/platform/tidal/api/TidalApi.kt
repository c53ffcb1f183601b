/*
 * Talks to the TIDAL v2 JSON:API for a signed-in user: profile, track lookups, search, playlists
 * and favorites. The public methods make their requests inside runWithAuth. runWithAuth refreshes
 * a token near expiry and runs the request through the retry policy and rate limiter. After an
 * UnauthorizedException it refreshes and reruns the request once. Each response's data and
 * included resources are indexed by "type:id" and parsed into artist, album, track and playlist
 * models. Paged listings go through fetchAllPages, and items absent from the include are fetched
 * by id in batches of 20. The country sent with requests comes from preferences, seeded from the
 * device locale and replaced by the account country in getCurrentUser.
 */
package com.velnoro.p3.platform.tidal.api

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.RateLimiter
import com.velnoro.music.platform.SearchProvider
import com.velnoro.network.RetryPolicy
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.logging.LocaleRegion
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.logging.RegionResolver
import com.velnoro.platform.spotify.api.AuthApiUtils
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import kotlinx.serialization.json.Json

import com.velnoro.p3.platform.tidal.models.TidalAlbum
import com.velnoro.p3.platform.tidal.models.TidalAlbumAttributes
import com.velnoro.p3.platform.tidal.models.TidalArtist
import com.velnoro.p3.platform.tidal.models.TidalArtistAttributes
import com.velnoro.p3.platform.tidal.models.TidalArtworkAttributes
import com.velnoro.p3.platform.tidal.models.TidalJsonApiId
import com.velnoro.p3.platform.tidal.models.TidalJsonApiResource
import com.velnoro.p3.platform.tidal.models.TidalPlaylist
import com.velnoro.p3.platform.tidal.models.TidalPlaylistAttributes
import com.velnoro.p3.platform.tidal.models.TidalTrack
import com.velnoro.p3.platform.tidal.models.TidalTrackAttributes
import com.velnoro.p3.platform.tidal.models.TidalUsageRulesAttributes
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

import com.velnoro.music.platform.IncompleteReadException
import com.velnoro.p3.platform.tidal.models.TidalJsonApiListDocument
import com.velnoro.network.NetworkException
import com.velnoro.p3.platform.tidal.models.TidalFavoriteTrackItem
import com.velnoro.p3.platform.tidal.models.TidalPlaylistTrackItem
import io.ktor.client.request.parameter
import io.ktor.http.Url
import kotlin.time.Instant

import com.velnoro.network.RateLimitedException

import com.velnoro.network.rethrowFailure
import com.velnoro.network.toException
import com.velnoro.p3.platform.tidal.models.TidalJsonApiDocument
import com.velnoro.p3.platform.tidal.models.TidalUser
import com.velnoro.p3.platform.tidal.models.TidalUserAttributes
import io.ktor.client.request.request
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.decodeFromString

import com.velnoro.network.isRetryable
import io.ktor.client.statement.HttpResponse

import com.velnoro.network.ResourceUnderReview

import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import com.velnoro.p3.platform.tidal.models.TidalPlaylistItem
import com.velnoro.p3.platform.tidal.models.TidalSkippedItem
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import com.velnoro.network.FatalApiException
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.SearchMatch
import com.velnoro.music.platform.TrackSearchInput
import io.ktor.client.request.get

import com.velnoro.p3.platform.tidal.models.TidalManifestType
import com.velnoro.p3.platform.tidal.models.TidalTrackManifest


/**
 * Batch size for the filter[id] lookups in fetchPlaylistsByIds. fetchTracks chunks by the literal
 * 20 instead, so changing this constant does not change that batching.
 */
private const val TIDAL_MAX_IDS_PER_REQUEST = 20


/**
 * Client for the TIDAL API.
 * TIDAL platform client. The track search runs the search request with retries, maps the
 * included resources to tracks and returns them as search matches.
 */
@Suppress("TooManyFunctions")
class TidalApi(
    internal val httpClient: RetryingHttpClient,
    private val tokenStore: TidalAuthManager,
    private val settings: SourceRepository,
    private val preferences: PreferencesRepository,
    internal val json: Json,
    internal val platformContext: RateLimiter,
    private val requestRunner: RetryPolicy,
    internal val logger: Logger2 = Logger2.getInstance(),
) : SearchProvider {

    override val sourceType: SourceType = SourceType.Tidal

    /** Set once the account country load has been attempted. */
    private var countryLoaded = false

    override suspend fun isAvailable(): Boolean {
        // Availability needs both an Authenticated auth state and at least one TIDAL source with
        // status Active. An empty source list, or one with only inactive sources, gives false.
        if (tokenStore.authState.value !is AuthState.Authenticated) return false
        val tidalSources = settings.getByType(SourceType.Tidal)
        return tidalSources.any { it.status == SourceStatus.Active }
    }

    /**
     * Returns the stored TIDAL region passed through RegionResolver.regionFromTag. When nothing
     * usable is stored (null or blank), it derives a region from the default locale region,
     * persists it and returns it. getCurrentUser overwrites the stored value with the account
     * country, so the result can change after that call succeeds.
     */
    private fun getOrCreateClientId(): String {
        val existing = preferences.getTidalRegion()
        if (!existing.isNullOrBlank()) return RegionResolver.regionFromTag(existing)
        val tag = RegionResolver.regionFromTag(LocaleRegion.defaultRegion())
        preferences.setTidalRegion(tag)
        return tag
    }

    /** The country code sent with catalog requests. */
    internal val countryCode: String get() = getOrCreateClientId()

    /**
     * Loads the account country once through [getCurrentUser].
     * Best-effort: a failure is logged and otherwise ignored.
     */
    suspend fun loadAccountCountry() {
        if (countryLoaded) return
        // The flag is set before the request starts, so a failed attempt is not repeated for the
        // rest of this instance's life, and a second caller returns at once.
        countryLoaded = true
        runCatching { getCurrentUser() }
            .onFailure {
                // runCatching also traps coroutine cancellation, so it is rethrown here to keep
                // cancellation working. Every other failure is only logged.
                if (it is CancellationException) throw it
                logger.warn("TidalApi", "Couldn't read the TIDAL account country: ${it.message}")
            }
    }

    /**
     * Rejects a non-Authenticated state with IllegalStateException and refreshes early when the
     * token has under a minute left. It then runs the block through requestRunner and the rate
     * limiter. An UnauthorizedException gets exactly one refresh and rerun with the new token.
     * Without a refresh token, or when the refresh loses authentication, the original exception
     * propagates.
     */
    private suspend fun <T> runWithAuth(block: suspend (String) -> T): T {
        var state = tokenStore.authState.value
        if (state !is AuthState.Authenticated) {
            throw IllegalStateException("User not authenticated")
        }

        // Refresh ahead of time when the token expires within a minute.
        if (state.expiresAt < AuthApiUtils.nowMillis() + 60_000) {
            val refreshToken = state.refreshToken
            if (refreshToken != null) {
                tokenStore.refreshToken(refreshToken)
                // refreshToken updates authState, so the state is read again here rather than
                // relying on the earlier snapshot.
                state = tokenStore.authState.value
                if (state !is AuthState.Authenticated) {
                    throw UnauthorizedException("Authentication lost after token refresh")
                }
            }
        }

        // A stable val lets the lambdas below capture the authenticated state, which the
        // reassignable var would not allow as a smart cast.
        val currentState: AuthState.Authenticated = state

        return try {
            requestRunner.execute("TidalApi") {
                platformContext.throttle {
                    block(currentState.accessToken)
                }
            }
        } catch (e: UnauthorizedException) {
            // The current state is read instead of the pre-request snapshot, so the latest refresh
            // token is the one used.
            val postFailureState = tokenStore.authState.value
            val refreshToken = (postFailureState as? AuthState.Authenticated)?.refreshToken
            if (refreshToken != null) {
                tokenStore.refreshToken(refreshToken)
                val refreshedState = tokenStore.authState.value
                if (refreshedState is AuthState.Authenticated) {
                    // This rerun sits outside the try, so an UnauthorizedException from it
                    // propagates to the caller instead of looping.
                    requestRunner.execute("TidalApi") {
                        platformContext.throttle {
                            block(refreshedState.accessToken)
                        }
                    }
                } else {
                    throw e
                }
            } else {
                throw e
            }
        }
    }

    /**
     * Every authenticated request gets the bearer token plus the JSON:API media type for both
     * Accept and Content-Type. The Content-Type matters for the JSON:API body that createPlaylist
     * posts.
     */
    internal fun addAuthHeader(
        accessToken: String,
        builder: HttpRequestBuilder,
    ) {
        builder.header("Authorization", "Bearer $accessToken")
        builder.header("Accept", "application/vnd.api+json")
        builder.header("Content-Type", "application/vnd.api+json")
    }

    private companion object {
        private const val TAG = "TidalApi"
        /**
         * Hard cap on pages per fetchAllPages run. With the default page[limit] of 50, this bounds
         * one listing at 20,000 references.
         */
        private const val MAX_PAGES = 400
        private const val TIDAL_API_BASE = "https://openapi.tidal.com/v2"
        private const val PATH_PLAYLISTS = "/playlists"

        private const val MAX_RETRY_ATTEMPTS = 3
        /**
         * Chunk size for loadInChunks. The page[limit] default in addDefaultParameters is a
         * separate literal 50.
         */
        const val PAGE_SIZE: Int = 50
        private const val _CountryCode = "countryCode"
        private const val BASE_URL = "https://openapi.tidal.com/v2"
    }

    /**
     * Included resources are inserted first and the primary resources after them, so the primary
     * copy wins on a shared key. For example, a tracks:7 present in both lists maps to the entry
     * from resources. A null included list counts as empty.
     */
    internal fun indexResources(
        resources: List<TidalJsonApiResource>,
        included: List<TidalJsonApiResource>?,
    ): Map<String, TidalJsonApiResource> {
        val map = mutableMapOf<String, TidalJsonApiResource>()
        for (r in (included ?: emptyList()) + resources) {
            map["${r.type}:${r.id}"] = r
        }
        return map
    }

    /**
     * A resource that already carries attributes is used directly. A bare reference is swapped for
     * its full copy from the map, or gives null when the map lacks that key.
     */
    internal fun resolveResource(
        r: TidalJsonApiResource,
        includedMap: Map<String, TidalJsonApiResource>,
    ): TidalJsonApiResource? {
        if (r.attributes != null) return r
        return includedMap["${r.type}:${r.id}"]
    }

    /**
     * JSON:API relationship data is either one identifier object or an array of them. Array
     * entries that fail to decode are skipped one by one, while a single object that fails gives
     * an empty list. The JsonArray branch must come first, because every JsonArray is also a
     * JsonElement.
     */
    private fun getRelationshipIds(r: TidalJsonApiResource, rel: String): List<TidalJsonApiId> {
        val relData = r.relationships?.get(rel)?.data ?: return emptyList()
        return when (relData) {
            is JsonArray -> relData.mapNotNull {
                runCatching { json.decodeFromJsonElement<TidalJsonApiId>(it) }.getOrNull()
            }
            is JsonElement -> runCatching {
                listOf(json.decodeFromJsonElement<TidalJsonApiId>(relData))
            }.getOrNull() ?: emptyList()
            else -> emptyList()
        }
    }

    /**
     * Only a resource of type artists with decodable attributes and a non-null name becomes an
     * artist. Anything else yields null, which callers drop with mapNotNull.
     */
    private fun parseArtist(r: TidalJsonApiResource): TidalArtist? {
        if (r.type != "artists") return null
        val raw = r.attributes ?: return null
        val attrs = runCatching { json.decodeFromJsonElement<TidalArtistAttributes>(raw) }.getOrNull() ?: return null
        val name = attrs.name ?: return null
        return TidalArtist(id = r.id, name = name)
    }

    /**
     * Requires type albums, decodable attributes and a title. The cover comes from the first
     * coverArt relationship, looked up as an artworks entry in includedMap, so it stays null
     * unless the request included albums.coverArt.
     */
    internal fun parseAlbum(
        r: TidalJsonApiResource,
        includedMap: Map<String, TidalJsonApiResource>,
    ): TidalAlbum? {
        if (r.type != "albums") return null
        val raw = r.attributes ?: return null
        val attrs = runCatching { json.decodeFromJsonElement<TidalAlbumAttributes>(raw) }.getOrNull() ?: return null
        val title = attrs.title ?: return null
        val coverRef = getRelationshipIds(r, "coverArt").firstOrNull()
        val coverRes = coverRef?.let { includedMap["artworks:${it.id}"] }
        val coverMedia = coverRes?.attributes?.let {
            runCatching { json.decodeFromJsonElement<TidalArtworkAttributes>(it) }.getOrNull()
        }
        // Artwork with a mediaType other than IMAGE is ignored, while a missing mediaType is
        // accepted. Width pick example: widths 320, 750 and 1280 give distances 320, 110 and 640,
        // so the 750 file wins. A file without width metadata counts as exactly 640 (distance 0),
        // and minByOrNull keeps the first of equal minimums.
        val coverFiles = coverMedia
            ?.takeIf { it.mediaType == "IMAGE" || it.mediaType == null }
            ?.files
        // Pick the file whose width is closest to 640 px
        val coverHref = coverFiles
            ?.minByOrNull { kotlin.math.abs((it.meta?.width ?: 640) - 640) }
            ?.href
        return TidalAlbum(
            id = r.id,
            title = title,
            cover = coverHref,
            releaseDate = attrs.releaseDate,
        )
    }

    /**
     * Reads the time-only ISO 8601 duration form. PT3M25S gives 0*3600 + 3*60 + 25 = 205, PT1H
     * gives 3600, and a bare PT gives 0. A string the regex rejects, such as fractional seconds
     * (PT3M25.5S) or a day part, yields null. An absent group, or a digit run too large for Int,
     * counts as 0.
     */
    private fun parseDurationSeconds(d: String?): Int? {
        if (d == null) return null
        val regex = Regex("""PT(?:(\d+)H)?(?:(\d+)M)?(?:(\d+)S)?""")
        val m = regex.matchEntire(d) ?: return null
        val h = m.groupValues[1].toIntOrNull() ?: 0
        val min = m.groupValues[2].toIntOrNull() ?: 0
        val s = m.groupValues[3].toIntOrNull() ?: 0
        return h * 3600 + min * 60 + s
    }

    /**
     * Turns a tracks resource into a TidalTrack by pulling artists, album and usage rules out of
     * includedMap through their relationship ids. Only the type, attributes and title are
     * required. Related resources missing from the map are left out (artists) or become null
     * (album, usage rules).
     */
    private fun parseTrack(
        r: TidalJsonApiResource,
        includedMap: Map<String, TidalJsonApiResource>,
    ): TidalTrack? {
        if (r.type != "tracks") return null
        val raw = r.attributes ?: return null
        val attrs = runCatching { json.decodeFromJsonElement<TidalTrackAttributes>(raw) }.getOrNull() ?: return null
        val title = attrs.title ?: return null
        val artistIds = getRelationshipIds(r, "artists")
        val artists = artistIds.mapNotNull { ref ->
            includedMap["artists:${ref.id}"]?.let { parseArtist(it) }
        }
        // The plural albums relationship is preferred, and the singular album is read only when
        // the plural yields no ids. Only the first album id is used.
        val albumRefs = getRelationshipIds(r, "albums").ifEmpty {
            getRelationshipIds(r, "album")
        }
        val albumRef = albumRefs.firstOrNull()
        val albumRes = albumRef?.let { includedMap["albums:${it.id}"] }
        val album = albumRes?.let { parseAlbum(it, includedMap) }
        // audioQuality is the first media tag, in the track's own tag order, that is one of these
        // four values. Other tags never become the quality.
        val quality = attrs.mediaTags?.firstOrNull {
            it in listOf("LOSSLESS", "HIRES_LOSSLESS", "MQA", "DOLBY_ATMOS")
        }
        // A blank key, or the literal UNKNOWN, is stored as null.
        val key = attrs.key?.takeIf { it.isNotBlank() && it != "UNKNOWN" }
        val usageRes = getRelationshipIds(r, "usageRules").firstOrNull()?.let {
            includedMap["usageRules:${it.id}"]
        }
        val usageAttrs = usageRes?.attributes?.let {
            runCatching { json.decodeFromJsonElement<TidalUsageRulesAttributes>(it) }.getOrNull()
        }
        // Usage rules decide streamability when present; otherwise fall back to availability
        val availableForStreaming = usageAttrs?.let {
            // Once usage rules decode, the result is a non-null Boolean: true if either the
            // subscription or the free list contains STREAM. Only without usable rules does
            // availability decide. When availability is also missing, streamable stays null, which
            // findUnstreamableTrackIds and search treat as playable.
            val subs = it.subscription ?: emptyList()
            if ("STREAM" in subs) true else (it.free ?: emptyList()).contains("STREAM")
        } ?: attrs.availability?.contains("STREAM")
        return TidalTrack(
            id = r.id,
            title = title,
            duration = parseDurationSeconds(attrs.duration),
            artists = artists,
            album = album,
            isrc = attrs.isrc,
            audioQuality = quality,
            bpm = attrs.bpm,
            key = key,
            streamable = availableForStreaming,
        )
    }

    /**
     * image is always null here, and numberOfTracks is taken from numberOfItems. A missing name
     * drops the playlist.
     */
    private fun parsePlaylist(r: TidalJsonApiResource): TidalPlaylist? {
        if (r.type != "playlists") return null
        val raw = r.attributes ?: return null
        val attrs = runCatching { json.decodeFromJsonElement<TidalPlaylistAttributes>(raw) }.getOrNull() ?: return null
        val name = attrs.name ?: return null
        return TidalPlaylist(
            id = r.id,
            title = name,
            description = attrs.description,
            image = null,
            numberOfTracks = attrs.numberOfItems,
            playlistType = attrs.playlistType,
            lastModifiedAt = attrs.lastModifiedAt,
        )
    }

    /**
     * Turns a relative TIDAL API path into an absolute URL; absolute URLs are returned unchanged.
     */
    private fun extractPageKey(url: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        if (url.startsWith("/v2/")) return "https://openapi.tidal.com$url"
        if (url.startsWith("/")) return "https://openapi.tidal.com/v2$url"
        return "https://openapi.tidal.com/v2/$url"
    }


    private var initialized = false

    /**
     * Follows links.next page by page and returns every relationship reference in order, each
     * paired with its included resource when the page had one. The value passed second becomes the
     * Authorization bearer value via addAuthHeader, and the value passed third becomes the include
     * parameter. Callers pass the access token and the include list in those places. Paging stops
     * at the first page without a next link.
     */
    private suspend fun fetchAllPages(
        initialUrl: String,
        countryCode: String,
        token: String,
    ): List<RelationshipEntry> {
        val entries = mutableListOf<RelationshipEntry>()
        val seenPageKeys = mutableSetOf<String>()
        var nextUrl: String? = initialUrl

        while (nextUrl != null) {
            // The page key is also the URL that gets requested.
            val pageKey = extractPageKey(nextUrl)
            // A next link that points back to a page already fetched would loop forever, so the
            // run aborts with IncompleteReadException instead of returning a partial list.
            if (!seenPageKeys.add(pageKey)) {
                throw IncompleteReadException("Tidal repeated the next page URL while paging $initialUrl")
            }
            // The check runs after the add, so the 401st distinct page throws before it is
            // requested. At most 400 pages are fetched, and error() raises IllegalStateException.
            if (seenPageKeys.size > MAX_PAGES) {
                error("Exceeded $MAX_PAGES pages paging $initialUrl")
            }
            val page =
                runRequest(seenPageKeys.size == 1) {
                    httpClient
                        .fetchWithRetry<TidalJsonApiListDocument<TidalJsonApiId>>(pageKey) {
                            addAuthHeader(countryCode, this)
                            addDefaultParameters(this, pageKey, token)
                        }
                }

            // Each page gets its own map, and every entry from that page keeps it. hydrateTracks
            // later parses each track against the artists and albums of the page its reference
            // came from.
            val resourceMap = indexResources(emptyList(), page.included)
            for (ref in page.data) {
                entries.add(
                    RelationshipEntry(
                        ref = ref,
                        resource = resourceMap["${ref.type}:${ref.id}"],
                        resourceMap = resourceMap,
                    ),
                )
            }
            nextUrl = page.links?.next
        }

        return entries
    }


    private suspend inline fun <T> runRequest(idempotent: Boolean, crossinline block: suspend () -> T): T =
        requestRunner.execute("TidalApi") { block() }

    /**
     * Adds countryCode, include and page[limit]=50 only when the URL's query lacks them. A
     * server-built next link therefore keeps its own values instead of getting duplicates. If the
     * URL cannot be parsed, params is null and all three are added.
     */
    private fun addDefaultParameters(builder: HttpRequestBuilder, fullUrl: String, include: String) {
        val params = runCatching { Url(fullUrl).parameters }.getOrNull()
        if (params?.contains("countryCode") != true) {
            builder.parameter("countryCode", getOrCreateClientId())
        }
        if (params?.contains("include") != true) {
            builder.parameter("include", include)
        }
        if (params?.contains("page[limit]") != true) {
            builder.parameter("page[limit]", "50")
        }
    }

    /**
     * Pages a playlist's items and fills in tracks missing from the include through hydrateTracks.
     * It keeps only entries that have both an itemId and a resolved track. The two warning counts
     * can overlap, because one entry may lack both. A non-empty listing that resolves to nothing
     * throws NetworkException, while an empty listing returns an empty list.
     */
    internal suspend fun fetchPlaylistTracks(
        accessToken: String,
        playlistId: String
    ): List<TidalPlaylistTrackItem> {
        val include = "items,items.artists,items.albums,items.albums.coverArt,items.usageRules"
        val relationships = fetchAllPages(playlistId, accessToken, include)
        val tracksById = hydrateTracks(accessToken, relationships)
        val dropped = relationships.mapNotNull { relationship ->
            // Only items that carry an itemId and resolve to a track are kept.
            relationship.ref.meta?.itemId?.let { itemId ->
                tracksById[relationship.ref.id]?.let { track ->
                    TidalPlaylistTrackItem(
                        track = track,
                        itemId = itemId,
                        addedAt = parseInstant(relationship.ref.meta.addedAt)
                    )
                }
            }
        }
        val itemIdMissing = relationships.count { it.ref.meta?.itemId == null }
        val unresolved = relationships.count { tracksById[it.ref.id] == null }
        if (itemIdMissing > 0 || unresolved > 0) {
            logger.warn(
                TAG,
                "Dropped $itemIdMissing item(s) with no itemId and $unresolved unhydrated track(s) of ${relationships.size}"
            )
        }
        if (relationships.isNotEmpty() && dropped.isEmpty()) {
            throw NetworkException("Resolved 0 of ${relationships.size} playlist items")
        }
        return dropped
    }

    /**
     * Same flow as fetchPlaylistTracks without the itemId requirement: an entry survives when its
     * track resolves. addedAt is null when meta or its timestamp is missing or unparsable. The
     * userId argument is used as the first page URL.
     */
    private suspend fun fetchFavoriteTracks(
        accessToken: String,
        userId: String
    ): List<TidalFavoriteTrackItem> {
        val include = "items,items.artists,items.albums,items.albums.coverArt,items.usageRules"
        val relationships = fetchAllPages(userId, accessToken, include)
        val tracksById = hydrateTracks(accessToken, relationships)
        val redesigned = relationships.mapNotNull { relationship ->
            tracksById[relationship.ref.id]?.let { track ->
                TidalFavoriteTrackItem(
                    track = track,
                    addedAt = parseInstant(relationship.ref.meta?.addedAt)
                )
            }
        }
        val dropped = relationships.count { tracksById[it.ref.id] == null }
        if (dropped > 0) {
            logger.warn(
                TAG,
                "Dropped $dropped unhydrated favorite track(s) of ${relationships.size}"
            )
        }
        if (relationships.isNotEmpty() && redesigned.isEmpty()) {
            throw NetworkException("Resolved 0 of ${relationships.size} favorite tracks")
        }
        return redesigned
    }

    /**
     * Parses each entry's included resource, then fetches the ids still lacking a track through
     * fetchTracks, using callerId as the access token. Entries are keyed by ref.id, so a repeated
     * id keeps the parse from its last entry. Ids that neither source resolves are absent from the
     * result, and the callers count those as unhydrated.
     */
    private suspend fun hydrateTracks(
        callerId: String,
        entries: List<RelationshipEntry>
    ): Map<String, TidalTrack> {
        val redesigned = entries.associate { entry ->
            entry.ref.id to entry.resource?.let { parseTrack(it, entry.resourceMap) }
        }
        // Tracks not delivered through the include are fetched separately.
        val missingIds = redesigned.filter { it.value == null }.keys.distinct()
        val hydratedById = fetchTracks(callerId, missingIds).associateBy { it.id }
        return redesigned.mapNotNull { (id, track) ->
            (track ?: hydratedById[id])?.let { id to it }
        }.toMap()
    }

    /**
     * Absent or non-ISO timestamps become null instead of failing the whole listing.
     */
    private fun parseInstant(value: String?): Instant? {
        if (value == null) return null
        return runCatching { Instant.parse(value) }.getOrNull()
    }

    /**
     * Names are joined with single spaces: artists A and B give "A B". No artists gives null
     * rather than an empty string, so MatchInfo receives no artist.
     */
    private fun joinArtistNames(track: TidalTrack): String? {
        val names = track.artists
            .mapNotNull { it.name }
            .takeIf { it.isNotEmpty() }
            ?.joinToString(" ")
        return names
    }


    private var isReady: Boolean = false

    /**
     * Loads /users/me with its own three-attempt loop inside runWithAuth, then parses the single
     * user resource. It also saves the account country (when reported) as the stored region, plus
     * the user id and any non-blank full name. After that, catalog requests use the account's
     * country.
     */
    suspend fun getCurrentUser(): TidalUser {
        return runWithAuth { accessToken ->
            val url = "https://openapi.tidal.com/v2/users/me"

            try {
                val maxAttempts = 3
                var lastError: Exception? = null
                var parsed: TidalJsonApiDocument<TidalJsonApiResource>? = null

                // Retryable statuses and transient errors back off; rate limits wait as the server asks.
                for (attempt in 0 until maxAttempts) {
                    try {
                        val response = httpClient.client.request(url) {
                            addAuthHeader(accessToken, this)
                            parameter("countryCode", getOrCreateClientId())
                        }

                        // For a failed status, checkStatus decides. true means back off and try
                        // the next attempt. false falls through, and the error body is decoded as
                        // if it were a user document, so a decode failure lands in the catch
                        // below.
                        if (!response.status.isSuccess()) {
                            val errBody = try {
                                response.bodyAsText()
                            } catch (_: Throwable) {
                                "<failed to read body>"
                            }
                            httpClient.config.warn(tag = "FetchWithRetry") {
                                "attempt $attempt: $url returned ${response.status}: $errBody"
                            }
                            val shouldRetry = httpClient.checkStatus(
                                response.status,
                                url,
                                response.headers[HttpHeaders.RetryAfter]
                            )
                            if (shouldRetry) {
                                delay(httpClient.backoffDelay(attempt))
                                continue
                            }
                        }

                        // A successful decode breaks out of the loop. parsed stays null only when
                        // no attempt got a body decoded.
                        val rawContent = response.bodyAsText()
                        parsed = httpClient.json.decodeFromString<TidalJsonApiDocument<TidalJsonApiResource>>(rawContent)
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        val error = e.toException()

                        // Exceptions that the network layer marks retryable leave this loop at
                        // once and reach the requestRunner.execute wrapper in runWithAuth.
                        if (error.isRetryable()) throw error

                        // A rate limit waits the server-supplied retryAfterMs instead of the
                        // attempt backoff. On the third attempt it is rethrown.
                        if (error is RateLimitedException) {
                            lastError = error
                            if (attempt != maxAttempts - 1) {
                                delay(error.retryAfterMs)
                                continue
                            }
                            throw error
                        }

                        // Other errors back off by attempt number and are rethrown on the last
                        // attempt, so three attempts give at most two backoff waits.
                        httpClient.config.warn(tag = "FetchWithRetry") { "attempt $attempt: ${error.message}" }
                        lastError = error
                        if (attempt == maxAttempts - 1) throw error
                        delay(httpClient.backoffDelay(attempt))
                    }
                }

                // Reached with parsed null only when the last attempt hit a status that
                // checkStatus retried. lastError then holds an earlier recorded error, or a
                // generic Exception is thrown when there was none.
                val document = parsed
                    ?: throw (lastError ?: Exception("Request failed after $maxAttempts attempts"))

                // The primary resource goes into the map too, so resolveResource can fall back to
                // it. When no copy carries attributes, the NetworkException below is raised.
                val included = indexResources(listOf(document.data), document.included)
                val dataResource = resolveResource(document.data, includedMap = included) ?: document.data

                val attrsJson = dataResource.attributes ?: throw NetworkException("Missing user attributes")
                val attrs = try {
                    json.decodeFromJsonElement<TidalUserAttributes>(attrsJson)
                } catch (_: Throwable) {
                    throw NetworkException("Unreadable user attributes")
                }

                // Example: firstName Ada with a blank lastName gives Ada. Both missing or blank
                // give null, and then no user name is saved.
                val fullName = listOfNotNull(attrs.firstName, attrs.lastName)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .takeIf { it.isNotBlank() }

                // Store the account's country when Tidal reports one.
                val countryCode = attrs.country
                    ?.takeIf { it.isNotBlank() }
                    ?.let { RegionResolver.regionFromTag(it) }
                // The reported country goes through regionFromTag, the same conversion
                // getOrCreateClientId applies, before it replaces the stored region.
                if (countryCode != null) preferences.setTidalRegion(countryCode)
                // isReady latches: once any call reports a country it stays true, even if a later
                // call does not.
                isReady = isReady || countryCode != null

                // Without a reported country, the user carries the stored or locale-derived region
                // instead.
                val user = TidalUser(
                    id = dataResource.id,
                    username = attrs.username,
                    fullName = fullName,
                    countryCode = countryCode ?: getOrCreateClientId()
                )

                preferences.setTidalUserId(user.id)
                user.fullName?.let { preferences.setTidalUserName(it) }

                user
            } catch (e: Exception) {
                // rethrowFailure runs first on every caught exception, including the
                // NetworkExceptions thrown above. Whatever it lets through is logged and wrapped,
                // with the original kept as the cause.
                e.rethrowFailure()
                logger.error("TidalApi", "Error getting current user: ${e.message}", e)
                throw Exception("Failed to get current user: ${e.message}", e)
            }
        }
    }


    /**
     * Runs the unavailable-track lookup for a batch of track ids with an access token.
     */
    suspend fun findUnstreamableTrackIds(ids: Collection<String>): Set<String> =
        runWithAuth { token ->
            val distinct = ids.filter { it.isNotBlank() }.distinct()
            // Unlike getUnavailableTrackIds, the blank and duplicate filtering runs inside
            // runWithAuth, so even an empty input needs an Authenticated state. Example: ids a,
            // blank, a, b, c, where a is streamable, b is marked false and c is not returned, give
            // {b, c} in first-seen order.
            if (distinct.isEmpty()) return@runWithAuth emptySet<String>()

            val tracks = fetchTracks(token, distinct)
            val present = tracks.associateBy { it.id }

            distinct.filterTo(LinkedHashSet()) { id ->
                val t = present[id] ?: return@filterTo true
                // A null streamable counts as available. Only an explicit false, or a track TIDAL
                // did not return, puts an id in the result.
                when (t.streamable) {
                    false -> true
                    true, null -> false
                }
            }
        }

    /**
     * Returns the ids from a batch of track ids that are either not found or marked
     * `streamable == false`. Blank ids are ignored.
     */
    suspend fun getUnavailableTrackIds(ids: Collection<String>): Set<String> {
        // Empty input returns before runWithAuth, so it never checks the auth state. Only the
        // fetch itself runs authenticated.
        val distinct = ids.filter { it.isNotBlank() }.distinct()
        if (distinct.isEmpty()) return emptySet()

        val tracks: List<TidalTrack> = runWithAuth { token -> fetchTracks(token, distinct) }
        val present = tracks.associateBy { it.id }

        return distinct.filterTo(LinkedHashSet()) { id ->
            val t = present[id] ?: return@filterTo true
            when (t.streamable) {
                false -> true
                true, null -> false
            }
        }
    }

    /** The ids of [ids] that TIDAL finds and marks streamable; blank ids are dropped. */
    suspend fun filterStreamable(ids: Collection<String>): Set<String> {
        // The result keeps the first-seen order of the input, and the set removes duplicates. An
        // empty or all-blank input still passes through runWithAuth inside
        // findUnstreamableTrackIds.
        val unavailable = findUnstreamableTrackIds(ids)
        return ids.filterTo(LinkedHashSet()) { it.isNotBlank() && it !in unavailable }
    }

    // ==================== Track Fetching ====================

    /**
     * Fetch multiple tracks by IDs.
     * Uses JSON:API filter syntax: ?filter[id]=id1&filter[id]=id2
     */
    internal suspend fun fetchTracks(
        token: String,
        trackIds: List<String>
    ): List<TidalTrack> {
        // Example: 45 ids make three requests of 20, 20 and 5 ids. Ids TIDAL does not return, or
        // whose resources fail to parse, are simply absent, and each chunk's tracks follow
        // response order. The token comes from the caller, because this method does no auth
        // handling of its own.
        if (trackIds.isEmpty()) return emptyList()

        val allTracks = mutableListOf<TidalTrack>()

        // Batch into chunks of 20
        val chunks = trackIds.chunked(20)

        for (chunk in chunks) {
            val url = "https://openapi.tidal.com/v2/tracks"

            val response: TidalJsonApiListDocument<TidalJsonApiResource> =
                runRequest(false) {
                    httpClient.fetchWithRetry<TidalJsonApiListDocument<TidalJsonApiResource>>(url) {
                        addAuthHeader(token, this)
                        parameter("countryCode", countryCode)
                        parameter("include", "artists,albums,albums.coverArt,usageRules")
                        // filter[id] is repeated once per track ID
                        for (id in chunk) {
                            parameter("filter[id]", id)
                        }
                    }
                }

            // Resolve and parse tracks
            val index = indexResources(response.data, response.included)
            // data entries may be bare references, so each one is resolved against the index
            // before parsing.
            val tracks = response.data
                .mapNotNull { resource -> resolveResource(resource, index)?.let { parseTrack(it, index) } }

            allTracks.addAll(tracks)
        }

        return allTracks
    }

    private var ready = false

    // Looks the playlists up in batches and returns them in the order of the requested ids.
    private suspend fun fetchPlaylistsByIds(token: String, ids: List<String>): List<TidalPlaylist> {
        // collected spans all chunks, so the final mapNotNull restores the requested order across
        // batches. Playlists TIDAL does not return are dropped, and an id repeated in ids yields
        // its playlist once per occurrence.
        if (ids.isEmpty()) return emptyList()
        val collected = mutableMapOf<String, TidalPlaylist>()
        for (chunk in ids.chunked(TIDAL_MAX_IDS_PER_REQUEST)) {
            val response = runRequest(false) {
                httpClient.fetchWithRetry<TidalJsonApiListDocument<TidalJsonApiResource>>(
                    "https://openapi.tidal.com/v2/playlists",
                ) {
                    addAuthHeader(token, this)
                    parameter("countryCode", getOrCreateClientId())
                    chunk.forEach { playlistId ->
                        parameter("filter[id]", playlistId)
                    }
                }
            }
            val resourceIndex = indexResources(response.data, response.included)
            response.data.forEach { resource ->
                val resolved = resolveResource(resource, resourceIndex) ?: return@forEach
                parsePlaylist(resolved)?.let { playlist ->
                    collected[playlist.id] = playlist
                }
            }
        }
        return ids.mapNotNull { collected[it] }
    }

  /**
   * Fetches one playlist document with its own three-attempt loop. Inside repeat, return@repeat
   * acts as continue to the next attempt, while the plain return at the end leaves the whole
   * function with the playlist. Retried statuses back off, and rate limits wait retryAfterMs.
   * Errors marked retryable are rethrown at once, and other errors back off and are rethrown on
   * the third attempt.
   */
  private suspend fun fetchPlaylist(
    accessToken: String,
    playlistId: String,
  ): TidalPlaylist {
    val url = "$TIDAL_API_BASE$PATH_PLAYLISTS/$playlistId"
    val maxAttempts = MAX_RETRY_ATTEMPTS
    var lastError: Exception? = null

    repeat(maxAttempts) { attempt ->
      val body = try {
        val response: HttpResponse = httpClient.client.request(url) {
          addAuthHeader(accessToken, this)
          parameter("countryCode", getOrCreateClientId())
        }

        // A failed status that checkStatus does not retry falls through to decoding, so its body
        // is parsed as if it were the playlist.
        if (!response.status.isSuccess()) {
          val responseBody =
            runCatching { response.bodyAsText() }.getOrDefault("<failed to read body>")
          httpClient.config.warn("FetchWithRetry") {
            "Attempt $attempt for $url returned ${response.status}: $responseBody"
          }
          // Statuses the client does not retry fall through to decoding.
          if (httpClient.checkStatus(response.status, url, response.headers[HttpHeaders.RetryAfter])) {
            delay(httpClient.backoffDelay(attempt))
            return@repeat
          }
        }

        httpClient.json.decodeFromString(
          TidalJsonApiDocument.serializer(TidalJsonApiResource.serializer()),
          response.bodyAsText(),
        )
      } catch (ce: CancellationException) {
        throw ce
      } catch (t: Throwable) {
        val e = t.toException()
        if (e.isRetryable()) throw e
        if (e is RateLimitedException) {
          lastError = e
          if (attempt < maxAttempts - 1) {
            delay(e.retryAfterMs)
          } else {
            throw e
          }
          return@repeat
        }
        httpClient.config.warn("FetchWithRetry") { "Attempt $attempt failed: ${e.message}" }
        lastError = e
        if (attempt < maxAttempts - 1) {
          delay(httpClient.backoffDelay(attempt))
        } else {
          throw e
        }
        return@repeat
      }

      // Reached only after a successful decode. A resource without readable playlist attributes or
      // a name ends in NetworkException.
      val resources = indexResources(listOf(body.data), body.included)
      val resolved = resolveResource(body.data, resources) ?: body.data
      return parsePlaylist(resolved) ?: throw NetworkException("Missing playlist attributes")
    }

    // Reached when the last attempt ended on a retried status. lastError then holds an earlier
    // failure, if one was recorded.
    throw lastError ?: Exception("Request failed after $maxAttempts attempts")
  }


    // ==================== Playlist Operations ====================

    /**
     * Get the current user's playlists (v2 `/userCollectionPlaylists/me/relationships/items`).
     *
     * Each entry is mapped through its embedded `resource`. Entries whose `resource` was not
     * included are fetched in one batch by id and merged back in, keeping the original order
     * and dropping duplicate playlist ids.
     */
    @Suppress("TooGenericExceptionCaught")
    suspend fun fetchUserPlaylists(): List<TidalPlaylist> = runWithAuth { token ->
        try {
            // Only items is included, so an entry's resource is the playlist whenever the page
            // included it. The rest are gathered as distinct ids for one batched lookup. Example:
            // items p1, p2, p1 with only p1 included fetch p2 alone, and the merged list p1, p2,
            // p1 becomes p1, p2 through distinctBy, which keeps first occurrences. Items that
            // neither step resolves are dropped.
            val url = "https://openapi.tidal.com/v2/userCollectionPlaylists/me/relationships/items"
            val items = fetchAllPages(
                url,
                token,
                "items"
            )

            val resolved = items.map { it.resource?.let(::parsePlaylist) }
            val missing = items.indices
                .filter { resolved[it] == null }
                .map { items[it].ref.id }
                .distinct()
            if (missing.isNotEmpty()) {
                logger.debug(
                    "TidalApi",
                    "Hydrating ${missing.size} playlist(s) missing from include"
                )
            }
            val hydrated = fetchPlaylistsByIds(token, missing).associateBy { it.id }

            items.indices
                .mapNotNull { resolved[it] ?: hydrated[items[it].ref.id] }
                .distinctBy { it.id }
        } catch (e: Exception) {
            // rethrowFailure sees the exception first. Whatever it lets through is logged and
            // rethrown as a generic Exception, with the original kept as the cause.
            e.rethrowFailure()
            logger.errorWithThrowable(
                "TidalApi",
                "Error getting user playlists: ${e.message}",
                e
            )
            throw Exception("Failed to get user playlists: ${e.message}", e)
        }
    }

    /**
     * Fetch a single playlist by id; returns null when the resource is under review.
     */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun fetchPlaylist(id: String): TidalPlaylist? = runWithAuth { token ->
        try {
            // Calls the private two-argument overload. A ResourceUnderReview from it gives null
            // instead of an error. Every other exception goes through rethrowFailure, is logged
            // and is wrapped.
            fetchPlaylist(token, id)
        } catch (e: ResourceUnderReview) {
            null
        } catch (e: Exception) {
            e.rethrowFailure()
            logger.errorWithThrowable(
                "TidalApi",
                "Error getting playlist $id: ${e.message}",
                e
            )
            throw Exception("Failed to get playlist $id: ${e.message}", e)
        }
    }

    /** Page through a playlist's track references (`/playlists/{id}/relationships/items`). */
    @Suppress("TooGenericExceptionCaught", "SwallowedException")
    suspend fun fetchPlaylistTracks(
        playlistId: String
    ): List<TidalPlaylistTrackItem> = runWithAuth(PlaylistItemsLoader(playlistId, this)::runWith)


    /**
     * Create a new empty playlist.
     *
     * Tidal v2 playlists live at POST /playlists with a JSON:API body.
     */
    suspend fun createPlaylist(
        title: String,
        description: String?
    ): TidalPlaylist {
        // The body is a JSON:API document whose data has type playlists and attributes name plus,
        // only when given, description. A null description leaves the key out instead of sending
        // null. The returned resource is parsed like a fetched playlist. A response without
        // playlist attributes or a name becomes NetworkException, which the catch below wraps.
        return runWithAuth { accessToken ->
            val url = "https://openapi.tidal.com/v2/playlists"

            val body = buildJsonObject {
                put("data", buildJsonObject {
                    put("type", "playlists")
                    put("attributes", buildJsonObject {
                        put("name", title)
                        if (description != null) {
                            put("description", description)
                        }
                    })
                })
            }

            try {
                val response = httpClient.fetchWithRetry<TidalJsonApiDocument<TidalJsonApiResource>>(url) {
                    method = HttpMethod.Post
                    addAuthHeader(accessToken, this)
                    setBody(json.encodeToString(body))
                }

                val playlist =
                    indexResources(listOf(response.data), response.included)
                        .let { resourceMap ->
                            val playlistResource = resolveResource(response.data, resourceMap)
                                ?: response.data

                            parsePlaylist(playlistResource)
                                ?: throw NetworkException("Missing playlist attributes")
                        }

                playlist
            } catch (e: Exception) {
                e.rethrowFailure()
                logger.error(TAG, "Error creating playlist: ${e.message}", e)
                throw Exception("Failed to create playlist: ${e.message}", e)
            }
        }
    }


    /**
     * Splits the items into chunks of PAGE_SIZE (50) and sends each one through its own
     * runWithAuth call, so the token-expiry check repeats per chunk. Example: 120 items make
     * chunks of 50, 50 and 20. Chunks run in order, and a failure propagates without sending the
     * remaining chunks. Skipped items from every completed chunk are concatenated.
     */
    suspend fun loadInChunks(playlistId: String, items: List<String>): List<TidalSkippedItem> {
        val allSkipped = mutableListOf<TidalSkippedItem>()
        items.chunked(PAGE_SIZE).forEach { chunk ->
            allSkipped.addAll(requestChunk(playlistId = playlistId, items = chunk))
        }
        return allSkipped
    }

    private suspend fun requestChunk(
        playlistId: String,
        items: List<String>,
    ): List<TidalSkippedItem> {
        return runWithAuth { tokenData ->
            AddTracksToPlaylistLambda(playlistId, this, items)(tokenData)
        }
    }

    // Reads the "meta.skipped" entries of a response body; a missing "reason" becomes "UNKNOWN".
    fun parseSkippedItems(body: String): List<TidalSkippedItem> {
        // Returns empty for a blank body, unparsable JSON, a non-object root or a missing
        // meta.skipped array. The return inside runCatching exits the whole function, because
        // runCatching is inline. Example: skipped entries {id 1, reason X} and {id 2} give (1, X)
        // and (2, UNKNOWN). Entries that are not objects, or that have no id, are skipped.
        if (body.isBlank()) {
            return emptyList()
        }

        return runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            val skipped = root["meta"]?.jsonObject?.get("skipped") as? JsonArray
                ?: return emptyList()

            skipped.mapNotNull { element ->
                val skippedObject = element as? JsonObject ?: return@mapNotNull null
                val id = (skippedObject["id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                val reason = (skippedObject["reason"] as? JsonPrimitive)?.content ?: "UNKNOWN"
                TidalSkippedItem(trackId = id, reason = reason)
            }
        }.getOrElse { emptyList() }
    }
    /**
     * Each of these four operations hands its items or playlist id to a helper together with the
     * access token from runWithAuth. Each therefore gets the early refresh and one rerun after an
     * UnauthorizedException.
     */
    suspend fun removeTracks(items: List<String>) {
        runWithAuth { tokenData -> AddTracksToFavoritesLambda(this, items)(tokenData) }
    }
    suspend fun removeFavorites(items: List<String>) {
        runWithAuth { tokenData -> RemoveFavoriteTracks(this, items).start(tokenData) }
    }
    suspend fun insertTracks(playlistId: String, items: List<TidalPlaylistItem>) {
        runWithAuth { tokenData -> RemovePlaylistItems(this, items, playlistId).start(tokenData) }
    }

    suspend fun clearPlaylist(playlistId: String) {
        runWithAuth { tokenData -> DeletePlaylistLambda(playlistId, this)(tokenData) }
    }

    private var isInitialized = false

    /**
     * Reads lastModifiedAt from the attributes of the user's track collection. A missing,
     * non-primitive or blank value gives null. Cancellation and UnauthorizedException are
     * rethrown, the latter so runWithAuth can refresh and rerun. Any other error is logged as a
     * warning and returns null instead of failing the caller.
     */
    suspend fun fetchFavoritesLastModifiedAt(): String? = runWithAuth { accessToken ->
        try {
            val url = "$BASE_URL/userCollectionTracks/me"

            val doc = httpClient.fetchWithRetry<TidalJsonApiDocument<TidalJsonApiResource>>(url) {
                    addAuthHeader(accessToken, this)
                    parameter(_CountryCode, getOrCreateClientId())
            }
            val rawValue = doc.data.attributes?.jsonObject?.get("lastModifiedAt")
                ?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }

            rawValue?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            if (e is CancellationException || e is UnauthorizedException) throw e
            logger.warn("TidalApi", "Could not read favorites lastModifiedAt (${e::class.simpleName}): ${e.message}")
            null
        }
    }

    /**
     * Passes the collection's items URL to fetchFavoriteTracks as the first page. A failure passes
     * through rethrowFailure, and whatever it lets through surfaces as a wrapped Exception.
     */
    suspend fun getFavorites(): List<TidalFavoriteTrackItem> = runWithAuth { token ->
        val url = "https://openapi.tidal.com/v2/userCollectionTracks/me/relationships/items"
        try {
            fetchFavoriteTracks(token, url)
        } catch (e: Exception) {
            e.rethrowFailure()
            logger.errorWithThrowable("TidalApi", "Error getting favorites: ${e.message}", e)
            throw Exception("Failed to get favorites: ${e.message}", e)
        }
    }

    /**
     * Takes the tracks relationship of the first search result, keeps at most 10 ids and returns
     * them as matches in relationship order. Tracks missing from the include are fetched by id.
     * Tracks explicitly marked not streamable are dropped, while a null streamable is kept. Errors
     * other than cancellation and FatalApiException are logged and become an empty response, so a
     * failed search looks like no results.
     */
    override suspend fun search(input: TrackSearchInput, query: String): ProviderSearchResponse {
        return runWithAuth { accessToken ->
            val url = "https://openapi.tidal.com/v2/searchResults"
            try {
                val client = httpClient
                val maxAttempts = 3
                val retryOnRateLimit = true
                var lastError: Exception? = null
                var document: TidalJsonApiListDocument<TidalJsonApiResource>? = null
                // Same attempt pattern as getCurrentUser: retried statuses back off, rate limits
                // wait retryAfterMs, and the third failure is rethrown. The log lines here count
                // attempts from 1.
                for (attempt in 0 until maxAttempts) {
                    try {
                        val response = client.client.get(url) {
                            addAuthHeader(accessToken, this)
                            parameter("filter[query]", query)
                            parameter("countryCode", getOrCreateClientId())
                            parameter("include", "tracks,tracks.artists,tracks.albums,tracks.albums.coverArt,tracks.usageRules")
                        }
                        if (!response.status.isSuccess()) {
                            val errorBody = runCatching { response.bodyAsText() }
                                .getOrDefault("<failed to read body>")
                            client.config.warn("FetchWithRetry") {
                                "Attempt ${attempt + 1} for $url returned ${response.status}: $errorBody"
                            }
                            if (client.checkStatus(response.status, url, response.headers["Retry-After"])) {
                                delay(client.backoffDelay(attempt))
                                continue
                            }
                        }
                        // Non-retryable error responses are still read and parsed like successful ones.
                        val raw = response.bodyAsText()
                        document = client.json.decodeFromString(
                            TidalJsonApiListDocument.serializer(TidalJsonApiResource.serializer()),
                            raw
                        )
                        break
                    } catch (e: CancellationException) {
                        throw e
                    } catch (throwable: Throwable) {
                        val error = throwable.toException()
                        if (error.isRetryable()) throw error
                        if (error is RateLimitedException) {
                            lastError = error
                            // A rate limit waits for the server-supplied retryAfterMs rather
                            // than the attempt backoff. On the third attempt it is rethrown
                            // instead.
                            if (retryOnRateLimit && attempt != maxAttempts - 1) {
                                delay(error.retryAfterMs)
                                continue
                            }
                            throw error
                        }
                        client.config.warn("FetchWithRetry") {
                            "Attempt ${attempt + 1} failed: ${error.message}"
                        }
                        lastError = error
                        if (attempt == maxAttempts - 1) throw error
                        delay(client.backoffDelay(attempt))
                    }
                }
                val doc = document ?: throw (lastError ?: Exception("Request failed after $maxAttempts attempts"))

                // Only the first data resource is read. Example: 12 track ids are cut to 10; if 7
                // of them are in included, the other 3 go to fetchTracks, and the results keep the
                // search order.
                val trackIds = (doc.data.firstOrNull()?.let { getRelationshipIds(it, "tracks") } ?: emptyList())
                    .take(10)
                if (trackIds.isEmpty()) {
                    return@runWithAuth ProviderSearchResponse()
                }
                val resources = indexResources(emptyList(), doc.included)
                val includedTracks = trackIds.map { id ->
                    resources["${id.type}:${id.id}"]?.let { parseTrack(it, resources) }
                }
                // The lookup is done by index, so the results line up with trackIds even when an
                // id repeats. distinct keeps it to one fetch per missing id.
                val missingIds = trackIds.mapIndexedNotNull { index, id ->
                    if (includedTracks[index] == null) id.id else null
                }.distinct()
                val fetchedById = fetchTracks(accessToken, missingIds).associateBy { it.id }
                // Ids found in neither the include nor the fetch are dropped here.
                val tracks = trackIds.mapIndexedNotNull { index, id ->
                    includedTracks[index] ?: fetchedById[id.id]
                }
                // MatchInfo takes its values by position: title, joined artist names, duration in
                // seconds as Long, album title, ISRC and album release date.
                val matches = tracks
                    .filter { it.streamable != false }
                    .map { track ->
                        SearchMatch.TidalMatch(
                            track.id,
                            track.album?.cover,
                            SearchMatch.MatchInfo(
                                track.title,
                                joinArtistNames(track),
                                track.duration?.toLong(),
                                track.album?.title,
                                track.isrc,
                                track.album?.releaseDate
                            )
                        )
                    }
                ProviderSearchResponse(matches)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (e is FatalApiException) throw e
                logger.error("TidalApi", "Error searching tracks: ${e.message}", e)
                ProviderSearchResponse()
            }
        }
    }

    private var authorized = false


    /** Fetches a Tidal album with its track metadata. */
    suspend fun getAlbum(id: String): TidalAlbum? {
        // Only the resource part of the album response is returned to callers.
        return runWithAuth { service ->
            AlbumFetchLambda(id, this).fetchAlbum(service)
        }
    }

    /** Fetches the playback manifest of the given type for a track. */
    suspend fun getManifest(trackId: String, quality: TidalManifestType): TidalTrackManifest {
        // The manifest type reaches the service as its apiValue, not the enum constant name.
        return runWithAuth { service ->
            FetchTrackManifest(trackId, this, quality)(service)
        }

    }

    /**
     * A relationship reference together with its resolved resource (if any) and the
     * map of resources it was resolved from.
     */
    private data class RelationshipEntry(
        val ref: TidalJsonApiId,
        val resource: TidalJsonApiResource?,
        val resourceMap: Map<String, TidalJsonApiResource>
    )
}

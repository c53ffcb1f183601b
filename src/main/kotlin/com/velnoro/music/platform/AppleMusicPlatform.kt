/*
 * Connects the app to Apple Music's web API, with the public iTunes search and lookup endpoints as
 * a token-free fallback. Public methods wrap their work in withDeveloperToken or withUserTokens,
 * which read tokens from the auth manager and react to UnauthorizedException by invalidating or
 * clearing them. Catalog and library requests pass through retryExecutor.withRateLimit and the
 * client's fetchWithRetry, while iTunes requests go through plainExecutor.throttle. List endpoints
 * are read by fetchPaged or fetchResourcesByIds into AppleMusicListDocument pages. The parse
 * helpers then turn each resource into a song, album, playlist, storefront or rating, returning
 * null on a type mismatch or undecodable attributes so that callers can drop the entry with
 * mapNotNull.
 */
package com.velnoro.music.platform

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.logging.LocaleRegion
import com.velnoro.p3.logging.RegionResolver
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.NotFoundException
import com.velnoro.network.UnauthorizedException
import com.velnoro.p3.platform.applemusic.auth.AppleMusicAuthManager
import com.velnoro.p3.platform.applemusic.models.AppleMusicAlbum
import com.velnoro.p3.platform.applemusic.models.AppleMusicAlbumAttributes
import com.velnoro.p3.platform.applemusic.models.AppleMusicListDocument
import com.velnoro.p3.platform.applemusic.models.AppleMusicPlaylist
import com.velnoro.p3.platform.applemusic.models.AppleMusicPlaylistAttributes
import com.velnoro.p3.platform.applemusic.models.AppleMusicPlaylistTrack
import com.velnoro.p3.platform.applemusic.models.AppleMusicRating
import com.velnoro.p3.platform.applemusic.models.AppleMusicRatingAttributes
import com.velnoro.p3.platform.applemusic.models.AppleMusicResource
import com.velnoro.p3.platform.applemusic.models.AppleMusicSearchResults
import com.velnoro.p3.platform.applemusic.models.AppleMusicSong
import com.velnoro.p3.platform.applemusic.models.AppleMusicSongAttributes
import com.velnoro.p3.platform.applemusic.models.AppleMusicStorefront
import com.velnoro.p3.platform.applemusic.models.AppleMusicStorefrontAttributes
import com.velnoro.p3.platform.applemusic.models.artworkUrl
import com.velnoro.p3.platform.applemusic.models.resolveCatalogId
import com.velnoro.p3.platform.applemusic.models.findNextUrl
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.buildJsonArray
import com.velnoro.network.RateLimitedException
import com.velnoro.network.isRetryable
import com.velnoro.network.toException
import io.ktor.client.request.request
import io.ktor.client.request.url
import kotlinx.coroutines.delay
import io.ktor.client.statement.HttpResponse
import java.util.concurrent.CancellationException

/**
 * Search provider backed by Apple Music; client serves both typed fetches and raw httpClient
 * posts, plainExecutor throttles only the two iTunes calls, and retryExecutor rate-limits every
 * api.music.apple.com call made through the public methods.
 */
class AppleMusicPlatform(
    internal val client: RetryingHttpClient,
    internal val json: Json,
    private val plainExecutor: RateLimiter,
    internal val retryExecutor: RateLimiter2,
    private val authManager: AppleMusicAuthManager,
    private val preferences: PreferencesRepository,
    internal val settings: Logger2 = Logger2.create(),
) : SearchProvider {

    override val sourceType: SourceType = SourceType.AppleMusic
    /**
     * Reports availability unconditionally, because search falls back to the iTunes endpoint when
     * no developer token is configured.
     */
    override suspend fun isAvailable(): Boolean = true

    /**
     * The storefront code comes from the stored region preference, or the locale default when none
     * is stored, normalised by RegionResolver and lowercased for catalog paths; for example a
     * region of "GB" becomes "gb", and the iTunes callers uppercase it again.
     */
    fun getCountryCode(): String {
        val region = preferences.storefrontRegion() ?: LocaleRegion.defaultRegion()
        return RegionResolver.regionFromTag(region).lowercase()
    }

    override suspend fun search(query: TrackSearchInput, text: String): ProviderSearchResponse {
        // Only the free text is sent; a developer token selects the catalog search for songs,
        // otherwise the iTunes search runs with entity song.
        return if (authManager.hasDeveloperToken()) {
            searchCatalog(term = text, types = "songs")
        } else {
            searchItunes(text, "song")
        }
    }

    suspend fun searchDefault(query: TrackSearchInput, text: String): ProviderSearchResponse {
        return if (authManager.hasDeveloperToken()) {
            // Albums are requested alongside songs, but searchCatalog keeps only what parseSong
            // accepts, so album resources are dropped from the response.
            searchCatalog(term = text, types = "albums,songs")
        } else {
            searchItunes(text, "song")
        }
    }

    /**
     * The storefront default is evaluated at each call, so a changed region preference takes
     * effect on the next search; withDeveloperToken invalidates the developer token if the catalog
     * rejects it.
     */
    suspend fun searchCatalog(
        term: String,
        types: String = "songs",
        limit: Int = 10,
        storefront: String = getCountryCode(),
    ): ProviderSearchResponse {
        return withDeveloperToken { developerToken ->
            val document = retryExecutor.withRateLimit {
                // client.fetchWithRetry is the RetryingHttpClient method, not the private
                // fetchWithRetry overload declared at the end of this class.
                client.fetchWithRetry<AppleMusicListDocument>("${basePath}/catalog/$storefront/search") {
                    applyHeaders(developerToken, this)
                    parameter("term", term)
                    parameter("types", types)
                    parameter("limit", limit)
                }
            }
            // Top-level data is parsed as a fallback for responses that carry songs outside the
            // grouped results object.
            val songs = document.data.mapNotNull { parseSong(it) }
            val searchResults = parseSearchResults(document)
            // Grouped songs win when present: a results object holding three song resources yields
            // those three, while a missing, undecodable or empty songs group falls back to the
            // songs parsed from document.data.
            val result = if (searchResults != null && !searchResults.songs?.data.isNullOrEmpty()) {
                searchResults.songs?.data.orEmpty().mapNotNull { parseSong(it) }
            } else {
                songs
            }
            ProviderSearchResponse(result.map { r -> MusicMatchMapper.toSearchMatch(r) })
        }
    }

    suspend fun fetchStorefront(): AppleMusicStorefront {
        // Needs both tokens; the storefront id and display name are saved to preferences before
        // returning, and an empty response or a resource that is not of type storefronts throws
        // IllegalStateException.
        return withUserTokens { developerToken, userToken ->
            val document = retryExecutor.withRateLimit {
                client.fetchWithRetry<AppleMusicListDocument>("${basePath}/me/storefront") {
                    applyUserHeaders(developerToken, userToken, this)
                }
            }
            val resource = document.data.firstOrNull()
                ?: throw IllegalStateException("User storefront missing")
            val storefront = parseStorefront(resource)
                ?: throw IllegalStateException("User storefront could not be parsed")
            preferences.setStorefrontId(storefront.id)
            // Without a name from the API the stored name is built from the id, so id "gb" is
            // saved as "Apple Music (gb)".
            preferences.setStorefrontName(storefront.name ?: "Apple Music (${storefront.id})")
            storefront
        }
    }

    /**
     * Catalog lookups use only the developer token and are batched by fetchResourcesByIds; they
     * run outside withDeveloperToken, so a rejected token is not invalidated here.
     */
    suspend fun getCatalogSongs(ids: List<String>, storefront: String = getCountryCode()): List<AppleMusicSong> {
        return fetchResourcesByIds(path = "catalog/$storefront/songs", ids = ids) { parseSong(it) }
    }

    suspend fun getCatalogAlbums(ids: List<String>, storefront: String = getCountryCode()): List<AppleMusicAlbum> {
        return fetchResourcesByIds(path = "catalog/$storefront/albums", ids = ids) { parseAlbum(it) }
    }

    /**
     * The developer token is resolved before paging and a blank one throws IllegalStateException;
     * with no label, fetchPaged skips the page-cap and total checks for album tracks.
     */
    suspend fun getAlbumTracks(albumId: String, storefront: String): List<AppleMusicSong> {
        val resources = fetchPaged(
            url = "${basePath}/catalog/$storefront/albums/${albumId.encodeURLParameter()}/tracks",
            developerToken = developerToken(),
        )
        return resources.mapNotNull { parseSong(it) }
    }

    suspend fun getLibrarySongs(): List<AppleMusicSong> {
        // include=catalog,albums adds the relationships parseSong reads to fill albumId and
        // includedAlbum; the label makes a truncated or short read throw IncompleteReadException.
        return withUserTokens { developerToken, userToken ->
            val resources = fetchPaged(
                url = "${basePath}/me/library/songs",
                developerToken = developerToken,
                userToken = userToken,
                query = mapOf("include" to "catalog,albums"),
                label = "Apple Music library songs",
            )
            resources.mapNotNull { parseSong(it) }
        }
    }

    suspend fun getLibraryPlaylists(): List<AppleMusicPlaylist> {
        // Playlists are read without include parameters, so parsePlaylist's trackCount is filled
        // only when the response itself carries a tracks relationship.
        return withUserTokens { developerToken, userToken ->
            val resources = fetchPaged(
                url = "${basePath}/me/library/playlists",
                developerToken = developerToken,
                userToken = userToken,
                label = "Apple Music library playlists",
            )
            resources.mapNotNull { parsePlaylist(it) }
        }
    }

    suspend fun getLibraryPlaylist(id: String): AppleMusicPlaylist {
        // Reads a single playlist by id; an empty data list or a non-playlist resource throws
        // IllegalStateException naming the id.
        return withUserTokens { developerToken, userToken ->
            val document = retryExecutor.withRateLimit {
                client.fetchWithRetry<AppleMusicListDocument>(
                    "${basePath}/me/library/playlists/${id.encodeURLParameter()}",
                ) {
                    applyUserHeaders(developerToken, userToken, this)
                }
            }
            val resource = document.data.firstOrNull()
                ?: throw IllegalStateException("Library playlist $id missing")
            parsePlaylist(resource)
                ?: throw IllegalStateException("Library playlist $id could not be parsed")
        }
    }

    suspend fun getPlaylistTracks(id: String): List<AppleMusicPlaylistTrack> {
        // tolerateDroppedPages turns a NotFoundException on the first page into an empty track
        // list, while a 404 on any later page is still thrown.
        return withUserTokens { developerToken, userToken ->
            val results = fetchPaged(
                url = "${basePath}/me/library/playlists/${id.encodeURLParameter()}/tracks",
                developerToken = developerToken,
                userToken = userToken,
                query = mapOf("include" to "catalog,albums"),
                label = "Apple Music playlist $id",
                tolerateDroppedPages = true,
            )
            // Each parsed song is wrapped as a playlist track; resources parseSong rejects are
            // skipped.
            results.mapNotNull { resource ->
                parseSong(resource)?.let { song ->
                    AppleMusicPlaylistTrack(song)
                }
            }
        }
    }

    suspend fun addLibrarySongs(ids: List<String>) {
        // All ids go in one request as a comma-joined ids[songs] query parameter, without
        // deduplication or batching.
        withUserTokens { developerToken, userToken ->
            retryExecutor.withRateLimit {
                client.httpClient.post("${basePath}/me/library") {
                    applyUserHeaders(developerToken, userToken, this)
                    parameter("ids[songs]", ids.joinToString(","))
                }
            }
            // Gives the lambda a Unit result so withUserTokens is called with T = Unit.
            Unit
        }
    }

    suspend fun addSongsToPlaylist(playlistId: String, songIds: List<String>) {
        withUserTokens { developerToken, userToken ->
            val body = buildJsonObject {
                putJsonArray("data") {
                    songIds.forEach { id ->
                        add(buildJsonObject {
                            put("id", id)
                            put("type", "songs")
                        })
                    }
                }
            }
            val response = retryExecutor.withRateLimit {
                client.httpClient.post("${basePath}/me/library/playlists/${playlistId.encodeURLParameter()}/tracks") {
                    applyUserHeaders(developerToken, userToken, this)
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            }
            // Any non-2xx status becomes a plain Exception carrying the status, which
            // withUserTokens does not intercept.
            if (!response.status.isSuccess()) {
                throw Exception("Failed to add songs to Apple Music playlist: ${response.status}")
            }
            Unit
        }
    }

    /**
     * Creates a playlist in the user's library, optionally seeded with catalog songs, and returns
     * it as parsed from the create response.
     */
    suspend fun createLibraryPlaylist(
        name: String,
        description: String? = null,
        songIds: List<String> = emptyList(),
        isPublic: Boolean = false,
    ): AppleMusicPlaylist {
        return withUserTokens { developerToken, userToken ->
            val body = buildJsonObject {
                putJsonObject("attributes") {
                    put("name", name)
                    put("isPublic", isPublic)
                    // A null or blank description is omitted from the attributes instead of being
                    // sent empty.
                    if (!description.isNullOrBlank()) put("description", description)
                }
                // The relationships block is added only for a non-empty list, so
                // createLibraryPlaylist("Mix") sends just the name and isPublic false.
                if (songIds.isNotEmpty()) {
                    putJsonObject("relationships") {
                        putJsonObject("tracks") {
                            putJsonArray("data") {
                                songIds.forEach { id ->
                                    add(buildJsonObject {
                                        put("id", id)
                                        put("type", "songs")
                                    })
                                }
                            }
                        }
                    }
                }
            }
            // The body is decoded inside the rate-limited block without a status check; an empty
            // data list then throws IllegalStateException.
            val document = retryExecutor.withRateLimit {
                val response = client.httpClient.post("${basePath}/me/library/playlists") {
                    applyUserHeaders(developerToken, userToken, this)
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
                json.decodeFromString<AppleMusicListDocument>(response.bodyAsText())
            }
            val resource = document.data.firstOrNull()
                ?: throw IllegalStateException("Create playlist returned no data")
            parsePlaylist(resource)
                ?: throw IllegalStateException("Create playlist response could not be parsed")
        }
    }

    /**
     * Catalog songs are rated under type "songs"; the library variants below use "library-songs",
     * and the rating value is sent unchanged.
     */
    suspend fun rateSong(songId: String, rating: Int): AppleMusicRating {
        return putRating("songs", songId, rating)
    }

    suspend fun unrateSong(songId: String) = deleteRating("songs", songId)

    suspend fun rateLibrarySong(songId: String, rating: Int): AppleMusicRating {
        return putRating("library-songs", songId, rating)
    }

    suspend fun unrateLibrarySong(songId: String) = deleteRating("library-songs", songId)

    /**
     * Posts one rating resource to me/ratings and returns the rating the server echoes back.
     */
    private suspend fun putRating(type: String, id: String, rating: Int): AppleMusicRating {
        return withUserTokens { developerToken, userToken ->
            val body = buildJsonObject {
                putJsonArray("data") {
                    add(buildJsonObject {
                        put("type", type)
                        put("id", id)
                        put("attributes", buildJsonObject {
                            put("value", rating)
                        })
                    })
                }
            }
            val response = retryExecutor.withRateLimit {
                client.httpClient.post("${basePath}/me/ratings") {
                    applyUserHeaders(developerToken, userToken, this)
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            }
            if (!response.status.isSuccess()) {
                throw Exception("Failed to set Apple Music rating: ${response.status}")
            }
            val document = json.decodeFromString<AppleMusicListDocument>(response.bodyAsText())
            // When the response holds no parsable rating the input is echoed, so rateSong("123",
            // 1) with empty data returns AppleMusicRating("songs", "123", 1).
            document.data.firstOrNull()?.let { parseRating(it) } ?: AppleMusicRating(type, id, rating)
        }
    }

    private suspend fun deleteRating(type: String, id: String) {
        // Type and id are placed in the path as given, without URL encoding, and a non-2xx status
        // throws a plain Exception.
        withUserTokens { developerToken, userToken ->
            val response = retryExecutor.withRateLimit {
                client.httpClient.delete("${basePath}/me/ratings/$type/$id") {
                    applyUserHeaders(developerToken, userToken, this)
                }
            }
            if (!response.status.isSuccess()) {
                throw Exception("Failed to delete Apple Music rating: ${response.status}")
            }
        }
    }

    /**
     * Looks up a preview in the user's storefront first; for "gb" the lookup runs with "GB" and,
     * if it yields nothing, once more with "US".
     */
    suspend fun getPreviewUrl(itunesId: String): String? {
        val countryCode = getCountryCode().uppercase()
        lookupPreview(itunesId, countryCode)?.let { return it }
        // Previews missing in the local storefront are retried against the US storefront.
        if (countryCode == "US") return null
        return lookupPreview(itunesId, "US")
    }

    /**
     * Looks up one song through the public iTunes lookup endpoint with plainExecutor throttling
     * and no tokens.
     */
    private suspend fun lookupPreview(itunesId: String, countryCode: String): String? {
        val url = "https://itunes.apple.com/lookup?id=${itunesId.encodeURLParameter()}&country=$countryCode&entity=song"
        val text = plainExecutor.throttle {
            client.fetchRawJson(url, { header("Accept", "application/json, text/javascript;q=0.9, */*;q=0.8") })
        }
        // The first result that is a track or carries a preview is taken, so a track result
        // without a previewUrl still gives null even when a later result has one.
        return json.decodeFromString<AppleMusicSearchResponse>(text).results
            .filter { result -> result.wrapperType == "track" || result.previewUrl != null }
            .firstOrNull()
            ?.previewUrl
    }

    /**
     * Token-free search: term is URL-encoded, results are capped at 10 and explicit content is
     * included.
     */
    private suspend fun searchItunes(term: String, entity: String): ProviderSearchResponse {
        val countryCode = getCountryCode().uppercase()
        val encodedTerm = term.encodeURLParameter()
        val url =
            "https://itunes.apple.com/search?term=$encodedTerm&country=$countryCode&media=music&entity=$entity&limit=10&explicit=Yes"
        val responseText = plainExecutor.throttle {
            client.fetchRawJson(url, { header("Accept", "application/json, text/javascript;q=0.9, */*;q=0.8") })
        }
        val document = json.decodeFromString<AppleMusicSearchResponse>(responseText)
        // Every iTunes result is mapped through MusicMatchMapper.toMatch, with no filtering by
        // wrapper type.
        return ProviderSearchResponse(document.results.map { SearchMatch.AppleMusicResult(MusicMatchMapper.toMatch(it)) })
    }

    /**
     * Fetches resources by id in batches; the optional user token adds the Music-User-Token header
     * for library paths.
     */
    private suspend fun <T> fetchResourcesByIds(
        path: String,
        ids: List<String>,
        includeUserToken: Boolean = false,
        transform: (AppleMusicResource) -> T?,
    ): List<T> {
        // Returns before resolving tokens, so an empty list succeeds even when no developer token
        // is configured.
        if (ids.isEmpty()) return emptyList()
        val developerToken = developerToken()
        val userToken = if (includeUserToken) userToken() else null
        val results = mutableListOf<T>()
        // Duplicates are removed before batching: 60 ids with 5 repeats leave 55, sent as batches
        // of 25, 25 and 5, which makes three requests.
        for (batch in ids.distinct().chunked(25)) {
            val document = retryExecutor.withRateLimit {
                client.fetchWithRetry<AppleMusicListDocument>("${basePath}/$path") {
                    if (userToken != null) {
                        applyUserHeaders(developerToken, userToken, this)
                    } else {
                        applyHeaders(developerToken, this)
                    }
                    parameter("ids", batch.joinToString(","))
                }
            }
            // Results keep batch order and server order within each batch; resources the transform
            // rejects are dropped.
            results += document.data.mapNotNull { transform(it) }
        }
        return results
    }

    /**
     * Reads a paginated collection by following next links or offsets, dropping resources already
     * seen, and optionally checks the read is complete.
     */
    private suspend fun fetchPaged(
        url: String,
        developerToken: String,
        userToken: String? = null,
        query: Map<String, String> = emptyMap(),
        pageSize: Int = DEFAULT_PAGE_SIZE,
        label: String? = null,
        tolerateDroppedPages: Boolean = false,
    ): List<AppleMusicResource> {
        val results = mutableListOf<AppleMusicResource>()
        // Resource ids seen so far, used to drop repeats across pages.
        val seen = mutableSetOf<String>()
        var nextPath: String? = url
        // An offset is set only when the server gives no next link but returned a full page.
        var offset: Int? = null
        var fetched = 0
        var total: Int? = null
        var pages = 0

        try {
            // pages is incremented on every check, so at most MAX_PAGES requests are made, and
            // when the first request fails pages is exactly 1.
            while (nextPath != null && pages++ < MAX_PAGES) {
                val requestUrl = resolveUrl(nextPath)
                val document = retryExecutor.withRateLimit {
                    client.fetchWithRetry<AppleMusicListDocument>(requestUrl) {
                        if (userToken != null) {
                            applyUserHeaders(developerToken, userToken, this)
                        } else {
                            applyHeaders(developerToken, this)
                        }
                        // The limit, the extra query and any offset are added to every request,
                        // including those that follow a next link.
                        parameter("limit", pageSize.toString())
                        query.forEach { (key, value) -> parameter(key, value) }
                        offset?.let { parameter("offset", it.toString()) }
                    }
                }
                // The last reported total is kept when a later page omits meta.total.
                total = totalCount(document) ?: total

                // seen.add returns false for an id already in the set, so the filter keeps only
                // the first copy of each resource.
                val fresh = document.data.filter { resource -> seen.add(resource.id) }
                // An empty page is not treated as repetition; it falls through and ends paging
                // because it has no next link and is not full.
                if (fresh.isEmpty() && document.data.isNotEmpty()) {
                    // The page only repeated resources already read, so paging stops here.
                    nextPath = null
                    break
                }
                results += fresh
                // fetched counts every item on the page, repeats included; a page of 100 with 10
                // repeats adds 90 results and 100 to fetched.
                fetched += document.data.size

                // Follow the server's next link; otherwise page by offset while pages come back full.
                val next = findNextUrl(document)
                nextPath = when {
                    // Clearing the offset stops an offset parameter being appended to the server's
                    // link.
                    !next.isNullOrBlank() -> {
                        offset = null
                        next
                    }
                    // A full page without a link is followed by re-requesting the original URL;
                    // with page size 100 and 100 items read, the next request carries offset=100.
                    document.data.size >= pageSize -> {
                        offset = fetched
                        url
                    }
                    else -> null
                }
            }
        } catch (e: NotFoundException) {
            // A missing first page counts as an empty collection when tolerated.
            if (tolerateDroppedPages && pages == 1) return emptyList()
            // Any other 404, or a 404 after the first page, propagates unchanged.
            throw e
        }
        // Completeness checks apply only to labelled reads.
        if (label != null) {
            // After the loop nextPath is non-null only when the page cap ended it, because both
            // break and the else branch set it to null.
            if (nextPath != null) {
                throw IncompleteReadException("Stopped reading $label after $MAX_PAGES pages")
            }
            checkPageTotal(label, fetched, total)
        }
        return results
    }

    // A read that ends short of the total the server reported is incomplete.
    private fun checkPageTotal(label: String, fetched: Int, total: Int?) {
        // For example fetched 250 against a total of 300 throws "Read 250 of 300 items of …",
        // while an absent total skips the check; because fetched includes repeats, duplicate items
        // can make up the count.
        if (total != null && fetched < total) {
            throw IncompleteReadException("Read $fetched of $total items of $label")
        }
    }

    /**
     * Turns next links into absolute URLs: "/v1/me/library/songs?offset=100" and "/me/x" gain the
     * host (the latter also /v1), "me/x" becomes base/v1/me/x, and full http or https URLs pass
     * through.
     */
    private fun resolveUrl(pathOrUrl: String): String {
        return when {
            pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://") -> pathOrUrl
            pathOrUrl.startsWith("/v1/") -> "$baseUrl$pathOrUrl"
            pathOrUrl.startsWith("/") -> "${baseUrl}/v1$pathOrUrl"
            else -> "${baseUrl}/v1/$pathOrUrl"
        }
    }

    // Reports a rejected developer token to the auth manager before rethrowing.
    private suspend fun <T> withDeveloperToken(block: suspend (String) -> T): T {
        // The token is read before the try, so a missing token throws IllegalStateException
        // without touching the auth manager.
        val developerToken = developerToken()
        try {
            return block(developerToken)
        } catch (e: UnauthorizedException) {
            // Only UnauthorizedException triggers invalidation; rate-limit, not-found and other
            // errors propagate untouched.
            authManager.invalidateDeveloperToken("Apple Music developer token was rejected")
            throw e
        }
    }

    // Clears the stored user token when a request is rejected, then rethrows.
    private suspend fun <T> withUserTokens(block: suspend (String, String) -> T): T {
        // Both tokens are resolved before any request, so either one missing throws
        // IllegalStateException up front.
        val developerToken = developerToken()
        val userToken = userToken()
        try {
            return block(developerToken, userToken)
        } catch (e: UnauthorizedException) {
            // Only the user token is cleared on rejection; the developer token is left in place.
            authManager.clearUserToken()
            throw e
        }
    }

    private fun developerToken(): String {
        // A blank developer token counts as unconfigured.
        return authManager.resolveDeveloperToken().takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Apple Music developer token is not configured")
    }

    private fun userToken(): String {
        // A null or blank user token means the user must sign in before any library or rating
        // call.
        return authManager.currentUserToken()?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("User not authenticated with Apple Music")
    }

    /**
     * Bearer authorization with the developer token plus a JSON Accept header, used for every
     * catalog request.
     */
    internal fun applyHeaders(developerToken: String, builder: HttpRequestBuilder) {
        builder.header("Authorization", "Bearer $developerToken")
        builder.header("Accept", "application/json")
    }

    /**
     * Library and rating endpoints additionally need the user's Music-User-Token header.
     */
    internal fun applyUserHeaders(developerToken: String, userToken: String, builder: HttpRequestBuilder) {
        applyHeaders(developerToken, builder)
        builder.header("Music-User-Token", userToken)
    }

    /**
     * Returns null for resources other than songs or library-songs, for absent or undecodable
     * attributes and for a blank name, which is how callers filter mixed pages.
     */
    internal fun parseSong(resource: AppleMusicResource): AppleMusicSong? {
        if (resource.type != "songs" && resource.type != "library-songs") return null
        val attributesJson = resource.attributes ?: return null
        val attributes = runCatching {
            json.decodeFromJsonElement(AppleMusicSongAttributes.serializer(), attributesJson)
        }.getOrNull() ?: return null
        val name = attributes.name?.takeIf { it.isNotBlank() } ?: return null
        // The playback id comes from resolveCatalogId over the resource and its playParams.
        val playbackId = resolveCatalogId(resource, attributes.playParams)
        // libraryId is filled only for library-songs, so catalog songs keep it null.
        val libraryId = resource.id.takeIf { resource.type == "library-songs" }
        // parseRelated keeps only related resources that carry attributes, so a bare id reference
        // yields no parsed album.
        val parsedAlbum = parseRelated(resource, "albums").firstOrNull()
        // The album id comes from the albums relationship first and from the catalog song's albums
        // relationship second.
        val albumId = parseRelatedIds(resource, "albums").firstOrNull()
            ?: parseRelated(resource, "catalog").firstOrNull()?.let { parseRelatedIds(it, "albums").firstOrNull() }
        // The included album is kept only when its id matches albumId, and its id is then set to
        // the relationship resource id instead of the one parseAlbum resolved from playParams.
        val album = parsedAlbum
            ?.takeIf { albumId == it.id }
            ?.let { parseAlbum(it)?.copy(id = it.id) }
        return AppleMusicSong(
            id = resource.id,
            catalogId = playbackId,
            libraryId = libraryId,
            title = name,
            artistName = attributes.artistName,
            albumName = attributes.albumName,
            albumId = albumId,
            durationMillis = attributes.durationInMillis,
            isrc = attributes.isrc,
            url = attributes.url,
            artworkUrl = attributes.artwork?.let { artworkUrl(it) },
            releaseDate = attributes.releaseDate,
            trackNumber = attributes.trackNumber,
            discNumber = attributes.discNumber,
            genreNames = attributes.genreNames.orEmpty(),
            composerName = attributes.composerName,
            previewUrl = attributes.previews?.firstNotNullOfOrNull { it.url?.takeIf { u -> u.isNotBlank() } },
            includedAlbum = album,
        )
    }

    /**
     * Accepts albums and library-albums only; a blank name or undecodable attributes give null,
     * and the id comes from resolveCatalogId.
     */
    private fun parseAlbum(resource: AppleMusicResource): AppleMusicAlbum? {
        if (resource.type != "albums" && resource.type != "library-albums") return null
        val attributesJson = resource.attributes ?: return null
        val attributes = runCatching {
            json.decodeFromJsonElement(AppleMusicAlbumAttributes.serializer(), attributesJson)
        }.getOrNull() ?: return null
        val name = attributes.name?.takeIf { it.isNotBlank() } ?: return null
        return AppleMusicAlbum(
            id = resolveCatalogId(resource, attributes.playParams),
            name = name,
            artistName = attributes.artistName,
            artworkUrl = attributes.artwork?.let { artworkUrl(it) },
            releaseDate = attributes.releaseDate,
            trackCount = attributes.trackCount,
            url = attributes.url,
            recordLabel = attributes.recordLabel,
            genreNames = attributes.genreNames.orEmpty(),
            upc = attributes.upc,
        )
    }

    /**
     * Accepts playlists and library-playlists only, with the same null rules as the other parsers.
     */
    private fun parsePlaylist(resource: AppleMusicResource): AppleMusicPlaylist? {
        if (resource.type != "playlists" && resource.type != "library-playlists") return null
        val attributesJson = resource.attributes ?: return null
        val attributes = runCatching {
            json.decodeFromJsonElement(AppleMusicPlaylistAttributes.serializer(), attributesJson)
        }.getOrNull() ?: return null
        val name = attributes.name?.takeIf { it.isNotBlank() } ?: return null
        // Track count is the number of ids in an included tracks relationship, and zero becomes
        // null, so an empty playlist and an unknown count look the same.
        val trackCount = parseRelatedIds(resource, "tracks").size.takeIf { it > 0 }
        return AppleMusicPlaylist(
            id = resource.id,
            name = name,
            description = attributes.description?.standard ?: attributes.description?.short,
            canEdit = attributes.canEdit ?: (resource.type == "library-playlists"),
            isPublic = attributes.isPublic,
            dateAdded = attributes.dateAdded,
            lastModifiedDate = attributes.lastModifiedDate,
            url = attributes.url,
            artworkUrl = attributes.artwork?.let { artworkUrl(it) },
            trackCount = trackCount,
            hasCatalog = attributes.hasCatalog,
        )
    }

    /**
     * Unlike the other parsers, undecodable attributes still give a storefront, with null name,
     * language and policy; only a null resource or a non-storefront type gives null.
     */
    private fun parseStorefront(resource: AppleMusicResource?): AppleMusicStorefront? {
        if (resource == null) return null
        if (resource.type != "storefronts") return null
        val attributes = resource.attributes?.let {
            runCatching { json.decodeFromJsonElement(AppleMusicStorefrontAttributes.serializer(), it) }.getOrNull()
        }
        return AppleMusicStorefront(
            id = resource.id,
            name = attributes?.name,
            defaultLanguageTag = attributes?.defaultLanguageTag,
            explicitContentPolicy = attributes?.explicitContentPolicy,
        )
    }

    /**
     * No type check is made; missing or undecodable attributes or a null value give null.
     */
    internal fun parseRating(resource: AppleMusicResource): AppleMusicRating? {
        val attributesJson = resource.attributes ?: return null
        val attributes = runCatching {
            json.decodeFromJsonElement(AppleMusicRatingAttributes.serializer(), attributesJson)
        }.getOrNull() ?: return null
        return AppleMusicRating(resourceType = resource.type, resourceId = resource.id, value = attributes.value ?: return null)
    }

    /**
     * Relationship data may be a single object or an array; elements that fail to decode or lack
     * attributes are dropped.
     */
    private fun parseRelated(resource: AppleMusicResource, name: String): List<AppleMusicResource> {
        val relationship = resource.relationships?.get(name) ?: return emptyList()
        val data = relationship.data ?: return emptyList()
        val items = when (data) {
            is JsonArray -> data.toList()
            is JsonObject -> listOf(data)
            else -> emptyList()
        }
        return items.mapNotNull { item ->
            runCatching { json.decodeFromJsonElement(AppleMusicResource.serializer(), item) }
                .getOrNull()
                ?.takeIf { it.attributes != null }
        }
    }

    /**
     * Each element is read as a JSON object and contributes its id primitive; elements without an
     * id are skipped, and attributes are not required.
     */
    private fun parseRelatedIds(resource: AppleMusicResource, name: String): List<String> {
        val relationship = resource.relationships?.get(name) ?: return emptyList()
        val data = relationship.data ?: return emptyList()
        val items = when (data) {
            is JsonArray -> data.toList()
            is JsonObject -> listOf(data)
            else -> emptyList()
        }
        return items.mapNotNull { item ->
            item.jsonObject["id"]?.jsonPrimitive?.content
        }
    }

    /**
     * Grouped search results are optional; a missing or undecodable results object gives null so
     * searchCatalog falls back to top-level data.
     */
    internal fun parseSearchResults(document: AppleMusicListDocument): AppleMusicSearchResults? {
        val raw = document.results ?: return null
        return runCatching { json.decodeFromJsonElement(AppleMusicSearchResults.serializer(), raw) }.getOrNull()
    }

    /**
     * Reads meta.total as an integer; a non-object meta, a missing total or a non-integer value
     * give null.
     */
    private fun totalCount(document: AppleMusicListDocument): Int? {
        val raw = document.meta as? JsonObject ?: return null
        return (raw["total"] as? JsonPrimitive)?.intOrNull
    }

    /**
     * With these defaults one paged read covers at most 200 pages of 100 items, or 20,000
     * resources.
     */
    private companion object {
        private const val baseUrl = "https://api.music.apple.com"
        private const val basePath = "$baseUrl/v1"
        private const val DEFAULT_PAGE_SIZE = 100
        private const val MAX_PAGES = 200
    }

  /** Adds [songIds] to the Apple Music library, in chunks of 25 distinct ids. */
  private suspend fun addSongsToLibrary(songIds: List<String>) {
    withUserTokens { developerToken, userToken ->
      if (songIds.isEmpty()) return@withUserTokens

      // 60 ids with 5 repeats become 55 distinct ids, posted as 25, 25 and 5.
      val chunks = songIds.distinct().chunked(25)

      for (chunk in chunks) {
        val response = retryExecutor.withRateLimit {
          // The method is set to POST inside the builder, and ids go in the ids[songs] query
          // parameter.
          client.fetchWithRetry<HttpResponse>("https://api.music.apple.com/v1/me/library") {
            method = HttpMethod.Post
            applyUserHeaders(developerToken, userToken, this)
            parameter("ids[songs]", chunk.joinToString(","))
          }
        }
        // The first failing chunk throws, leaving earlier chunks already added to the library.
        if (!response.status.isSuccess()) {
          throw Exception("Failed to add songs to Apple Music library: ${response.status}")
        }
      }
    }
  }

  /** Adds songs to a playlist (one batch). */
  private suspend fun addTracksToPlaylist(songIds: List<String>, playlistId: String) {
    withUserTokens { developerToken, userToken ->
      if (songIds.isEmpty()) return@withUserTokens

      // Same data array shape as addSongsToPlaylist, sent in a single request regardless of
      // length.
      val playlistJson = buildJsonObject {
        put("data", buildJsonArray {
          songIds.forEach { id ->
            add(buildJsonObject {
              put("id", id)
              put("type", "songs")
            })
          }
        })
      }

      val response = retryExecutor.withRateLimit {
        client.fetchWithRetry<HttpResponse>(
            "https://api.music.apple.com/v1/me/library/playlists/${playlistId.encodeURLParameter()}/tracks",
        ) {
          method = HttpMethod.Post
          applyUserHeaders(developerToken, userToken, this)
          contentType(ContentType.Application.Json)
          // The body is encoded with the configured Json instance.
          setBody(json.encodeToString(JsonObject.serializer(), playlistJson))
        }
      }

      if (!response.status.isSuccess()) {
        throw Exception("Failed to add tracks to Apple Music playlist: ${response.status}")
      }
    }
  }

    /**
     * Makes up to three attempts at a GET; a non-null query is sent as the Music-User-Token
     * through applyUserHeaders and headerValue as the bearer token.
     */
    private suspend fun fetchWithRetry(
        url: String,
        query: String? = null,
        headerValue: String
    ): AppleMusicListDocument {
        val maxRetries = 3
        // Fixed to true, so a rate-limited attempt always waits unless it is the last one.
        val waitOnRateLimit = true
        var lastError: Exception? = null

        for (attempt in 0 until maxRetries) {
            try {
                // No method is set, so Ktor sends the request as a GET.
                val response = client.client.request {
                    url(url)
                    if (query != null) {
                        applyUserHeaders(headerValue, query, this)
                    } else {
                        applyHeaders(headerValue, this)
                    }
                }

                if (!response.status.isSuccess()) {
                    // The body is read only for the log line, with a placeholder if reading fails.
                    val body = runCatching { response.bodyAsText() }.getOrDefault("<failed to read body>")
                    client.logger.warn("FetchWithRetry") { "Non-success response (attempt=${attempt + 1}) url='$url' status='${response.status}' body='$body'" }

                    // When checkStatus asks for a retry the loop waits
                    // client.backoffDelay(attempt) and tries again; after three such responses
                    // lastError is still null and the generic exception below is thrown.
                    if (client.checkStatus(response.status, url, response.headers["Retry-After"])) {
                        delay(client.backoffDelay(attempt))
                        continue
                    }
                }

                // Non-retryable responses are still handed to the decoder
                val bodyText = response.bodyAsText()
                return client.json.decodeFromString<AppleMusicListDocument>(bodyText)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                val error = t.toException()
                if (error.isRetryable()) {
                    throw error
                }
                // A rate limit waits retryAfterMs and retries, except on the third attempt, where
                // it is thrown.
                if (error is RateLimitedException) {
                    lastError = error
                    if (waitOnRateLimit && attempt != maxRetries - 1) {
                        delay(error.retryAfterMs)
                        continue
                    }
                    throw error
                }
                // Other failures are logged, retried after backoff and thrown from the third
                // attempt.
                client.logger.warn("FetchWithRetry") { "Request failed (attempt ${attempt + 1}): ${error.message}" }
                lastError = error
                if (attempt == maxRetries - 1) {
                    throw error
                }
                delay(client.backoffDelay(attempt))
            }
        }

        // Reached only after the last attempt ended through continue, typically a retryable
        // status.
        throw lastError ?: Exception("Request failed after $maxRetries attempts")
    }
}

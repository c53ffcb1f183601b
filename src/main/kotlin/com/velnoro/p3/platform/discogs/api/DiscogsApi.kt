/*
 * Wraps Discogs REST endpoints for identity, collection, wantlist, lists and release data behind
 * suspend functions that return decoded models or a Result. Every request takes the same path:
 * build the URL from BASE_URL and a path, sign it with the stored credentials through signRequest,
 * and send it through sendRequest with a builder from one of the configure helpers. The response
 * headers then go to updateRateLimit, and the body is decoded with the injected Json, or for
 * writes the outcome is wrapped in a Result. User-scoped paths need a username, which
 * resolveUsername reads from preferences or else gets by calling fetchIdentity, which stores it.
 * The fetchAll methods walk pages in order and end with a completeness check.
 */
package com.velnoro.p3.platform.discogs.api

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.ReadCompleteness
import com.velnoro.music.platform.RateLimiter2
import com.velnoro.p3.platform.discogs.models.DiscogsCollectionFieldsResponse
import com.velnoro.p3.platform.discogs.models.DiscogsCollectionFoldersResponse
import com.velnoro.p3.platform.discogs.models.DiscogsCollectionItem
import com.velnoro.p3.platform.discogs.models.DiscogsCollectionResponse
import com.velnoro.p3.platform.discogs.models.DiscogsIdentityResponse
import com.velnoro.p3.platform.discogs.models.DiscogsListDetailResponse
import com.velnoro.p3.platform.discogs.models.DiscogsListSummary
import com.velnoro.p3.platform.discogs.models.DiscogsListsResponse
import com.velnoro.p3.platform.discogs.models.DiscogsReleaseDetail
import com.velnoro.p3.platform.discogs.models.DiscogsWantlistItem
import com.velnoro.p3.platform.discogs.models.DiscogsWantlistResponse
import com.velnoro.p3.platform.discogs.oauth.OAuthHeaderBuilder
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json

/**
 * Discogs REST API client.
 *
 * Requests are signed with an OAuth Authorization header.
 * Every successful response triggers a rate-limit budget update.
 */
class DiscogsApi(
    private val httpClient: RetryingHttpClient,
    private val preferences: PreferencesRepository,
    private val oauthSigner: OAuthHeaderBuilder,
    private val json: Json,
    private val rateLimiter: RateLimiter2,
    private val logger: Logger2 = Logger2.default(),
) {

    /**
     * BASE_URL is prefixed to every path. PAGE_SIZE is both the default perPage for single-page
     * fetches and the fixed page size that the fetchAll methods request.
     */
    private companion object {
        const val BASE_URL = "https://api.discogs.com"
        /**
         * Sent as the User-Agent header by every configure helper, so GET, PUT, DELETE and POST
         * requests all carry it.
         */
        const val USER_AGENT = "p3-kmp/1.0 +https://github.com/"
        const val PAGE_SIZE = 100
    }

    /**
     * Builds the log text only. Each call site passes these calls to the logger inside a lambda.
     */
    private object ApiLogMessage {
        fun postFailure(path: String, error: Throwable) =
            "Discogs POST failed: $path (${error.message})"

        fun deleteFailure(path: String, error: Throwable) =
            "Discogs DELETE failed: $path (${error.message})"

        fun putFailure(path: String, error: Throwable) =
            "Discogs PUT failed: $path (${error.message})"

        /**
         * The parameter is nullable, but updateRateLimit calls this only after a null check, so
         * the message shows a number there.
         */
        fun rateLimitWarning(remaining: Int?) =
            "Discogs rate-limit budget low: $remaining remaining"
    }

    /**
     * Called after every successful send in this class, writes included, so the limiter receives
     * the budget reported by the most recent response.
     */
    private suspend fun updateRateLimit(response: HttpResponse) {
        // toIntOrNull turns a missing or non-numeric header into null rather than throwing. Both
        // values are passed to the limiter even when null, which leaves the handling of nulls to
        // it.
        val remaining = response.headers["X-Discogs-Ratelimit-Remaining"]?.toIntOrNull()
        val limit = response.headers["X-Discogs-Ratelimit"]?.toIntOrNull()
        rateLimiter.updateLimits(remaining, limit)
        // The threshold is inclusive: a remaining count of 5 logs a warning, 6 does not, and a
        // missing header never warns.
        if (remaining != null && remaining <= 5) {
            logger.warn("DiscogsApi") { ApiLogMessage.rateLimitWarning(remaining) }
        }
    }

    // ---------------------------------------------------------------------------
    // Identity
    // ---------------------------------------------------------------------------

    /**
     * Fetches the authenticated user's identity endpoint.
     *
     * @return the identity response; its username is cached in preferences
     */
    suspend fun fetchIdentity(): DiscogsIdentityResponse {
        // The identity request has no query parameters, so the signer receives an empty map.
        val path = "/oauth/identity"
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Get, url, emptyMap())
        val response = sendRequest(url) { configureGet(authHeader, this) }
        updateRateLimit(response)
        val body = response.bodyAsText()
        // A decoding failure throws here, before the username is stored, so preferences keep
        // whatever username they held before.
        val identity = json.decodeFromString(DiscogsIdentityResponse.serializer(), body)
        // Cache the username in preferences
        preferences.setDiscogsUsername(identity.username)
        return identity
    }

    // ---------------------------------------------------------------------------
    // Collection
    // ---------------------------------------------------------------------------

    private suspend fun resolveUsername(): String =
        preferences.getDiscogsUsername() ?: fetchIdentity().username

    /**
     * Fetches a single page of the user's collection.
     *
     * @param folderId Discogs collection folder (default 0)
     * @param page 1-indexed page number
     * @param perPage Items per page (default 100)
     * @param descending true to sort newest first; false (default) for oldest first
     */
    suspend fun fetchCollectionPage(
        folderId: Int = 0,
        page: Int = 1,
        perPage: Int = PAGE_SIZE,
        descending: Boolean = false,
    ): DiscogsCollectionResponse {
        // If no username is cached, the first user-scoped call triggers an extra identity request.
        // Because fetchIdentity stores the name, later calls reuse the stored value.
        val username = resolveUsername()
        val path = "/users/$username/collection/folders/$folderId/releases"
        // The same map feeds both the signature and the query string, so the signed parameters
        // match the ones sent. Sorting is fixed to the added date, and descending=false yields
        // sort_order=asc.
        val params = mapOf(
            "page" to page.toString(),
            "per_page" to perPage.toString(),
            "sort" to "added",
            "sort_order" to if (descending) "desc" else "asc",
        )
        val url = BASE_URL + path
        // The URL is signed without a query string. The parameters reach the signer separately as
        // the extra map.
        val authHeader = signRequest(HttpMethod.Get, url, params)
        val response = sendRequest(url) { configureGet(authHeader, this, params) }
        updateRateLimit(response)
        val body = response.bodyAsText()
        return json.decodeFromString(DiscogsCollectionResponse.serializer(), body)
    }

    /**
     * Fetches all pages of a collection folder, returning all items.
     * The item count is checked against the `pagination.items` total reported by Discogs.
     */
    suspend fun fetchAllCollectionItems(folderId: Int = 0): List<DiscogsCollectionItem> {
        // Page 1 is always fetched, to learn the totals. Its pagination.items also sets the list's
        // initial capacity.
        val firstPage = fetchCollectionPage(folderId = folderId, page = 1, perPage = PAGE_SIZE)
        val items = ArrayList<DiscogsCollectionItem>(firstPage.pagination.items)
        items.addAll(firstPage.releases)
        // Each later page overwrites totalItems, so the completeness check uses the total reported
        // by the last page fetched, which can differ from page 1 if the folder changes during the
        // walk.
        var totalItems = firstPage.pagination.items
        val totalPages = firstPage.pagination.pages
        // When pages is 0 or 1, the range 2..totalPages is empty and only the first page is used.
        // Example: 250 items at 100 per page gives 3 pages, so pages 2 and 3 are fetched and the
        // list ends with 250 entries if nothing changed.
        for (page in 2..totalPages) {
            val pageData = fetchCollectionPage(folderId = folderId, page = page, perPage = PAGE_SIZE)
            items.addAll(pageData.releases)
            totalItems = pageData.pagination.items
        }
        // Runs once after all pages, comparing the collected size with the reported total. What
        // happens on a mismatch is decided by ReadCompleteness.
        ReadCompleteness.checkFullyRead(
            source = "Discogs collection folder $folderId",
            count = items.size,
            expected = totalItems,
        )
        return items
    }

    // ---------------------------------------------------------------------------
    // Wantlist
    // ---------------------------------------------------------------------------

    /**
     * Fetches a single page of the user's wantlist.
     *
     * @param page 1-indexed page number
     * @param perPage Items per page (default 100)
     * @param descending true to sort newest first; false (default) for oldest first
     */
    suspend fun fetchWantlistPage(
        page: Int = 1,
        perPage: Int = PAGE_SIZE,
        descending: Boolean = false,
    ): DiscogsWantlistResponse {
        val username = resolveUsername()
        val path = "/users/$username/wants"
        val params = mapOf(
            "page" to page.toString(),
            "per_page" to perPage.toString(),
            "sort" to "added",
            "sort_order" to if (descending) "desc" else "asc",
        )
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Get, url, params)
        val response = sendRequest(url) { configureGet(authHeader, this, params) }
        updateRateLimit(response)
        val body = response.bodyAsText()
        return json.decodeFromString(DiscogsWantlistResponse.serializer(), body)
    }

    /**
     * Fetches all wantlist pages.
     * The item count is checked against the `pagination.items` total reported by Discogs.
     */
    suspend fun fetchAllWantlistItems(): List<DiscogsWantlistItem> {
        // Uses the same paging scheme as the collection walk: page 1 sets the capacity and the
        // totals, and each later page appends its wants and refreshes the expected total.
        val firstPage = fetchWantlistPage(page = 1, perPage = PAGE_SIZE)
        val items = ArrayList<DiscogsWantlistItem>(firstPage.pagination.items)
        items.addAll(firstPage.wants)
        var totalItems = firstPage.pagination.items
        val totalPages = firstPage.pagination.pages
        for (page in 2..totalPages) {
            val pageData = fetchWantlistPage(page = page, perPage = PAGE_SIZE)
            items.addAll(pageData.wants)
            totalItems = pageData.pagination.items
        }
        ReadCompleteness.checkFullyRead(
            source = "Discogs wantlist",
            count = items.size,
            expected = totalItems,
        )
        return items
    }

    /**
     * Adds a release to the user's wantlist on Discogs.
     *
     * @param releaseId Discogs release ID
     * @return [Result.success] with no value on success
     */
    suspend fun addToWantlist(releaseId: Long): Result<Unit> {
        // resolveUsername runs outside the Result, so a failed identity lookup throws here instead
        // of returning a failure.
        val username = resolveUsername()
        val path = "/users/$username/wants/$releaseId"
        // Sends a PUT with no body or parameters. The release ID in the path is the only input.
        return putResource(path)
    }

    /**
     * Removes a release from the user's wantlist on Discogs.
     *
     * @param releaseId Discogs release ID to remove
     * @return [Result.success] with no value on success
     */
    suspend fun removeFromWantlist(releaseId: Long): Result<Unit> {
        val username = resolveUsername()
        val path = "/users/$username/wants/$releaseId"
        // Sends a DELETE to the same path that addToWantlist uses for its PUT.
        return deleteResource(path)
    }

    // ---------------------------------------------------------------------------
    // Lists
    // ---------------------------------------------------------------------------

    /**
     * Fetches a single page of the authenticated user's Discogs lists.
     *
     * @param page 1-indexed page number
     * @param perPage Items per page
     */
    suspend fun fetchListsPage(page: Int, perPage: Int): DiscogsListsResponse {
        // Unlike the collection and wantlist page fetches, this sends no sort parameters, and
        // perPage has no default.
        val username = resolveUsername()
        val path = "/users/$username/lists"
        val params = mapOf(
            "page" to page.toString(),
            "per_page" to perPage.toString(),
        )
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Get, url, params)
        val response = sendRequest(url) { configureGet(authHeader, this, params) }
        updateRateLimit(response)
        val body = response.bodyAsText()
        return json.decodeFromString(DiscogsListsResponse.serializer(), body)
    }

    /** Fetches all pages of the user's lists. */
    suspend fun fetchAllLists(): List<DiscogsListSummary> {
        // Walks the list pages with the fixed PAGE_SIZE, whatever page size other callers of
        // fetchListsPage use.
        val firstPage = fetchListsPage(page = 1, perPage = PAGE_SIZE)
        val items = ArrayList<DiscogsListSummary>(firstPage.pagination.items)
        items.addAll(firstPage.lists)
        var totalItems = firstPage.pagination.items
        val totalPages = firstPage.pagination.pages
        for (page in 2..totalPages) {
            val pageData = fetchListsPage(page = page, perPage = PAGE_SIZE)
            items.addAll(pageData.lists)
            totalItems = pageData.pagination.items
        }
        ReadCompleteness.checkFullyRead(
            source = "Discogs lists",
            count = items.size,
            expected = totalItems,
        )
        return items
    }

    /** Fetches a single list with its items. GET /lists/{list_id} */
    suspend fun fetchListDetail(listId: Int): DiscogsListDetailResponse {
        // The list detail path is not user-scoped, so no username is resolved and no identity
        // request can be triggered.
        val path = "/lists/$listId"
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Get, url, emptyMap())
        val response = sendRequest(url) { configureGet(authHeader, this) }
        updateRateLimit(response)
        val body = response.bodyAsText()
        return json.decodeFromString(DiscogsListDetailResponse.serializer(), body)
    }

    /** Fetches full release metadata. GET /releases/{releaseId} */
    suspend fun fetchReleaseDetail(releaseId: Long): DiscogsReleaseDetail {
        // Like list detail, this path needs no username. Signing still requires stored
        // credentials.
        val path = "/releases/$releaseId"
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Get, url, emptyMap())
        val response = sendRequest(url) { configureGet(authHeader, this) }
        updateRateLimit(response)
        val body = response.bodyAsText()
        return json.decodeFromString(DiscogsReleaseDetail.serializer(), body)
    }

    // ---------------------------------------------------------------------------
    // Collection mutations
    // ---------------------------------------------------------------------------

    /**
     * Adds a release to a folder in the user's collection.
     *
     * @param releaseId Discogs release ID
     * @param folderId Target collection folder (default 1)
     * @return [Result.success] with no value on success
     */
    suspend fun addToCollection(releaseId: Long, folderId: Int = 1): Result<Unit> {
        // The default folderId here is 1, while the collection reads default to folder 0.
        val username = resolveUsername()
        val path = "/users/$username/collection/folders/$folderId/releases/$releaseId"
        return postResource(path)
    }

    /**
     * Removes a specific instance from a folder in the user's collection.
     *
     * @param releaseId Discogs release ID
     * @param instanceId Instance ID from the collection item response
     * @param folderId Source collection folder
     * @return [Result.success] with no value on success
     */
    suspend fun removeFromCollection(releaseId: Long, instanceId: Long, folderId: Int): Result<Unit> {
        val username = resolveUsername()
        // Removal targets one instance, so callers need the instanceId from a collection item and
        // not just the release ID.
        val path = "/users/$username/collection/folders/$folderId/releases/$releaseId/instances/$instanceId"
        return deleteResource(path)
    }

    /** Adds an item to a user-owned list. POST /lists/{listId}/items */
    suspend fun addListItem(listId: Int, type: String, itemId: Long): Result<Unit> {
        val path = "/lists/$listId/items"
        // type and id are sent as query parameters on the POST and are also signed, because
        // postResource passes the same map to both.
        val params = mapOf("type" to type, "id" to itemId.toString())
        return postResource(path, params)
    }

    /** Fetches the user's collection folders. GET /users/{username}/collection/folders */
    suspend fun fetchCollectionFolders(): DiscogsCollectionFoldersResponse {
        val username = resolveUsername()
        val path = "/users/$username/collection/folders"
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Get, url, emptyMap())
        val response = sendRequest(url) { configureGet(authHeader, this) }
        updateRateLimit(response)
        // Follows the same flow as the other GETs, decoding directly from the body text.
        return json.decodeFromString(DiscogsCollectionFoldersResponse.serializer(), response.bodyAsText())
    }

    /** Fetches the user's custom collection fields. GET /users/{username}/collection/fields */
    suspend fun fetchCollectionFields(): DiscogsCollectionFieldsResponse {
        val username = resolveUsername()
        val path = "/users/$username/collection/fields"
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Get, url, emptyMap())
        val response = sendRequest(url) { configureGet(authHeader, this) }
        updateRateLimit(response)
        return json.decodeFromString(DiscogsCollectionFieldsResponse.serializer(), response.bodyAsText())
    }

    // ---------------------------------------------------------------------------
    // Internal helpers
    // ---------------------------------------------------------------------------

    private suspend fun sendRequest(
        url: String,
        configure: HttpRequestBuilder.() -> Unit,
    ): HttpResponse {
        // Every attempt goes through the rate limiter
        return httpClient.fetchWithRetry(
            url = url,
            configure = configure,
            beforeRetry = {
                rateLimiter.withRateLimit { }
            },
        )
    }

    private fun signRequest(
        method: HttpMethod,
        url: String,
        params: Map<String, String> = emptyMap(),
    ): String {
        // Missing credentials become empty strings, so one blank check covers both null and blank
        // values.
        val consumerKey = preferences.getDiscogsConsumerKey() ?: ""
        val consumerSecret = preferences.getDiscogsConsumerSecret() ?: ""
        if (consumerKey.isBlank() || consumerSecret.isBlank()) {
            // Thrown before any request is sent. The write helpers sign outside runCatching, so
            // this exception propagates to their callers instead of becoming a Result failure.
            throw IllegalStateException("Discogs not authenticated")
        }
        // The stored consumer key and secret are passed as token and tokenSecret. The method name
        // comes from HttpMethod.value, such as GET for HttpMethod.Get.
        return oauthSigner.buildAuthorizationHeader(
            method = method.value,
            url = url,
            token = consumerKey,
            tokenSecret = consumerSecret,
            extra = params,
        )
    }

    private fun configureGet(
        authHeader: String,
        builder: HttpRequestBuilder,
        params: Map<String, String> = emptyMap(),
    ) {
        builder.apply {
            method = HttpMethod.Get
            header("Authorization", authHeader)
            header("User-Agent", USER_AGENT)
            // Each entry becomes a query parameter, matching the map given to signRequest for the
            // same request.
            params.forEach { (k, v) -> parameter(k, v) }
        }
    }

    /**
     * runCatching turns a send failure into a failed Result. recoverCatching logs the error and
     * rethrows, and because recoverCatching catches what its own block throws, the returned Result
     * is a failure holding the same exception.
     */
    private suspend fun putResource(path: String): Result<Unit> {
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Put, url)
        return runCatching {
            val response = sendRequest(url) { configurePut(authHeader, this) }
            // The rate limit is updated only when the send returned, and that path yields
            // Result.success(Unit).
            updateRateLimit(response)
        }.recoverCatching { e ->
            logger.errorWithThrowable("DiscogsApi", e) {
                ApiLogMessage.putFailure(path, e)
            }
            throw e
        }
    }

    /**
     * Unlike configureGet, this adds no parameters, which matches putResource signing with an
     * empty map.
     */
    private fun configurePut(authHeader: String, builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Put
        builder.header("Authorization", authHeader)
        builder.header("User-Agent", USER_AGENT)
    }

    /**
     * Has the same structure as putResource but sends a DELETE. A failure is logged under the same
     * tag with the delete message and returned as a failed Result.
     */
    private suspend fun deleteResource(path: String): Result<Unit> {
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Delete, url)
        return runCatching {
            val response = sendRequest(url) { configureDelete(authHeader, this) }
            updateRateLimit(response)
        }.recoverCatching { e ->
            logger.errorWithThrowable("DiscogsApi", e) {
                ApiLogMessage.deleteFailure(path, e)
            }
            throw e
        }
    }

    private fun configureDelete(authHeader: String, builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Delete
        builder.header("Authorization", authHeader)
        builder.header("User-Agent", USER_AGENT)
    }

    /**
     * Follows the same flow as putResource, except that the params are both signed and attached to
     * the request.
     */
    private suspend fun postResource(path: String, params: Map<String, String> = emptyMap()): Result<Unit> {
        val url = BASE_URL + path
        val authHeader = signRequest(HttpMethod.Post, url, params)
        return runCatching {
            val response = sendRequest(url) { configurePost(authHeader, params, this) }
            updateRateLimit(response)
        }.recoverCatching { e ->
            logger.errorWithThrowable("DiscogsApi", e) {
                ApiLogMessage.postFailure(path, e)
            }
            throw e
        }
    }

    private fun configurePost(authHeader: String, params: Map<String, String>, builder: HttpRequestBuilder) {
        builder.method = HttpMethod.Post
        builder.header("Authorization", authHeader)
        builder.header("User-Agent", USER_AGENT)
        // Parameters go into the query string rather than a request body.
        params.forEach { (k, v) -> builder.parameter(k, v) }
    }
}

/*
 * Sends collection-sync calls over Ktor to the server at environmentManager.url and returns each
 * outcome as a Result. Every public call first checks environmentManager.isReady and, when it is
 * not ready, hands the call to the no-op client without touching the network. Otherwise the
 * request is built inside sendAuthorized, which gets a bearer token, runs the request through
 * sendRequest, and retries once with a refreshed token on 401. sendRequest is the only writer of
 * syncingState, which is exposed as syncing and observeSyncing. Any status that is still
 * unsuccessful becomes an IllegalArgumentException inside runCatching, and failures that
 * CollectionSyncErrors does not count as connectivity errors are logged with the operation name
 * and server URL.
 */
package com.velnoro.p3.platform.sync.collection

import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.CollectionFetchRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import com.velnoro.p3.api.sync.CollectionPushRequest
import com.velnoro.p3.api.sync.CollectionTreeRequest
import io.ktor.client.call.body
import com.velnoro.p3.api.sync.CollectionCoverageResponse
import com.velnoro.p3.api.sync.CollectionDigestResponse
import com.velnoro.p3.api.sync.CollectionFetchResponse
import com.velnoro.p3.api.sync.CollectionKeysResponse
import com.velnoro.p3.api.sync.CollectionPullResponse
import com.velnoro.p3.api.sync.CollectionPushResponse
import com.velnoro.p3.api.sync.CollectionSnapshotResponse
import com.velnoro.p3.api.sync.CollectionStatusResponse
import com.velnoro.p3.api.sync.CollectionTreeResponse
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.CancellationException

/**
 * Ktor-based implementation of [CollectionSyncClient]. Uses the shared
 * Ktor client [client], passes bearer tokens on every request,
 * and parses the response bodies.
 */
class KtorCollectionSyncClient(
    private val client: HttpClient,
    private val environmentManager: EnvironmentManager,
    private val authTokenProvider: TokenSource,
    private val entitlementManager: EntitlementManager,
    private val logger2: Logger2,
) : CollectionSyncClient {

    /**
     * Posts the requested keys and decodes the reply into CollectionFetchResponse; the other
     * network calls follow the same readiness, authorize, status-check, decode and log steps.
     */
    override suspend fun fetchEntities(ids: List<CollectionEntityKey>): Result<CollectionFetchResponse> {
        // Readiness is checked before anything else, so no token is requested while the
        // environment is not ready, and the no-op client supplies the Result.
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.fetchEntities(ids)
        }
        // runCatching wraps token lookup, the HTTP call, the status check and decoding, so a
        // missing token, a transport error or a bad body all come back as a failed Result instead
        // of propagating.
        return runCatching {
            val response = sendAuthorized { token ->
                client.post("${environmentManager.url}/api/collection/fetch") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    // The body is a JSON object with a single "ids" array, shaped like {"ids":
                    // [...]}, not a bare list.
                    setBody(mapOf("ids" to ids))
                }
            }
            // This check sees the final response, which is the retried one after a 401, so a
            // second 401 or any 403, 404 or 5xx ends here with the status in the message.
            if (!response.status.isSuccess()) {
                throw IllegalArgumentException("collection sync fetch returned ${response.status}")
            }
            // A body that does not decode into the response type also throws here and becomes a
            // failed Result.
            response.body<CollectionFetchResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                // Connectivity errors skip logging but still fail the Result; only other errors
                // are logged, tagged "fetch" and the current URL.
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "fetch",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    /**
     * Plain GET with no query parameters; the status and decode handling match fetchEntities.
     */
    override suspend fun fetchDigest(): Result<CollectionDigestResponse> {
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.fetchDigest()
        }
        return runCatching {
            val response = sendAuthorized { token ->
                client.get("${environmentManager.url}/api/collection/digest") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalArgumentException("collection sync digest returned ${response.status}")
            }
            response.body<CollectionDigestResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "digest",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    /**
     * The filtered flag travels as a query parameter rather than in a body.
     */
    override suspend fun fetchCoverage(filtered: Boolean): Result<CollectionCoverageResponse> {
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.fetchCoverage()
        }
        return runCatching {
            val response = sendAuthorized { token ->
                client.get("${environmentManager.url}/api/collection/coverage") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    // The Boolean is written as text, so the URL carries filtered=true or
                    // filtered=false.
                    parameter("filtered", filtered)
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalArgumentException("collection sync coverage returned ${response.status}")
            }
            response.body<CollectionCoverageResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "coverage",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    /**
     * Requests one page of keys for entityType, starting after the afterKey cursor when one is
     * given and capped by limit.
     */
    override suspend fun fetchKeys(
        entityType: String,
        afterKey: String?,
        limit: Int,
    ): Result<CollectionKeysResponse> {
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.fetchKeys(entityType, afterKey, limit)
        }
        return runCatching {
            val response = sendAuthorized { token ->
                client.get("${environmentManager.url}/api/collection/keys") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    parameter("entity_type", entityType)
                    // A null or blank cursor adds no after_key parameter, so "" and "  " produce
                    // the same request as null.
                    afterKey?.takeIf(String::isNotBlank)?.let { parameter("after_key", it) }
                    // Unlike afterKey, limit is always sent.
                    parameter("limit", limit)
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalArgumentException("collection sync keys returned ${response.status}")
            }
            response.body<CollectionKeysResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "keys",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    /**
     * Starts false and is shared by every call in this client, so it reflects the most recent
     * response or transport failure from any endpoint.
     */
    private val syncingState = MutableStateFlow(false)
    /**
     * Read-only view of syncingState, so collectors cannot change the flag themselves.
     */
    override val syncing: StateFlow<Boolean> = syncingState.asStateFlow()

    /**
     * Returns the same flow instance as syncing.
     */
    override fun observeSyncing(): StateFlow<Boolean> = syncing

    /**
     * Asks for status since a revision, with sinceSeq sent as client_revision.
     */
    override suspend fun fetchStatus(
        sinceSeq: Long?,
        clientId: String?,
    ): Result<CollectionStatusResponse> {
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.fetchStatus(sinceSeq, clientId)
        }
        return runCatching {
            val response = sendAuthorized { token ->
                client.get("${environmentManager.url}/api/collection/status") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    // Ktor's parameter() adds nothing for a null value, so a null sinceSeq leaves
                    // client_revision out of the URL.
                    parameter("client_revision", sinceSeq)
                    // A null or blank client id is left out rather than sent empty.
                    clientId?.takeIf(String::isNotBlank)?.let { parameter("client_id", it) }
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalArgumentException("collection sync status returned ${response.status}")
            }
            response.body<CollectionStatusResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "status",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    /**
     * Serializes the whole request object as the JSON body, as it is, with no reshaping.
     */
    override suspend fun fetchTree(request: CollectionTreeRequest): Result<CollectionTreeResponse> {
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.fetchTree(request)
        }
        return runCatching {
            val response = sendAuthorized { token ->
                client.post("${environmentManager.url}/api/collection/tree") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalArgumentException("collection sync tree returned ${response.status}")
            }
            response.body<CollectionTreeResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "tree",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    /**
     * Fetches one page of a snapshot, using the afterType and afterKey pair as a cursor and limit
     * as the page size.
     */
    override suspend fun fetchSnapshot(
        afterType: String?,
        afterKey: String?,
        limit: Int,
        sinceSeq: Long,
        accountId: String?,
        clientId: String?,
        schemaVersion: Int?,
    ): Result<CollectionSnapshotResponse> {
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.fetchSnapshot(afterType, afterKey, limit, sinceSeq, accountId, clientId, schemaVersion)
        }
        return runCatching {
            val response = sendAuthorized { token ->
                client.get("${environmentManager.url}/api/collection/snapshot") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    // sinceSeq is non-null here, so client_revision is always present, for example
                    // client_revision=0 on a first pass.
                    parameter("client_revision", sinceSeq)
                    // A blank afterType is dropped the same way as a blank afterKey.
                    afterType?.takeIf(String::isNotBlank)?.let { parameter("after_type", it) }
                    // A null or blank after key is left out.
                    afterKey?.takeIf(String::isNotBlank)?.let { parameter("after_key", it) }
                    parameter("limit", limit)
                    // accountId, clientId and schemaVersion are only null-checked, so a blank
                    // accountId or clientId is still sent, unlike the two cursor parameters.
                    accountId?.let { parameter("account_id", it) }
                    clientId?.let { parameter("client_id", it) }
                    schemaVersion?.let { parameter("schema_version", it) }
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalArgumentException("collection sync snapshot returned ${response.status}")
            }
            response.body<CollectionSnapshotResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "snapshot",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    /**
     * Pulls changes after revision since, with since and limit both always sent as query
     * parameters.
     */
    override suspend fun pull(
        since: Long,
        limit: Int,
    ): Result<CollectionPullResponse> {
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.pull(since, limit)
        }
        return runCatching {
            val response = sendAuthorized { token ->
                client.get("${environmentManager.url}/api/collection/pull") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    parameter("client_revision", since)
                    parameter("limit", limit)
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalArgumentException("collection sync pull returned ${response.status}")
            }
            response.body<CollectionPullResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "pull",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    /**
     * Differs from the other calls only in its failure message, which adds the server's error code
     * and raw body.
     */
    override suspend fun pushChanges(request: CollectionPushRequest): Result<CollectionPushResponse> {
        if (!environmentManager.isReady) {
            return CollectionSyncClient.NoOpCollectionSyncClient.pushChanges(request)
        }
        return runCatching {
            val response = sendAuthorized { token ->
                client.post("${environmentManager.url}/api/collection/push") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            }
            if (!response.status.isSuccess()) {
                // If the body cannot be read, it falls back to "", so building the error message
                // never throws a second, unrelated exception.
                val bodyText = runCatching { response.bodyAsText() }.getOrDefault("")
                // A body that is not JSON, is not an object, lacks "error" or holds a
                // non-primitive there yields null, because each of those throws inside
                // runCatching.
                val errorCode = runCatching {
                    Json.parseToJsonElement(bodyText).jsonObject["error"]?.jsonPrimitive?.content
                }.getOrNull()
                throw IllegalArgumentException(
                    buildString {
                        // For a 400 with body {"error":"bad_request"} the message reads
                        // "collection sync push returned 400 Bad Request bad_request
                        // {"error":"bad_request"}", since the code and the full body are both
                        // appended.
                        append("collection sync push returned ${response.status}")
                        if (!errorCode.isNullOrBlank()) {
                            append(" ").append(errorCode)
                        }
                        if (bodyText.isNotBlank()) {
                            append(" ").append(bodyText)
                        }
                    },
                )
            }
            response.body<CollectionPushResponse>()
        }.onFailure { error ->
            if (!CollectionSyncErrors.isConnectivityError(error)) {
                CollectionSyncErrors.logFailure(
                    logger2,
                    "KtorCollectionSyncClient",
                    "push",
                    error,
                    environmentManager.url,
                )
            }
        }
    }

    // Raises the flag on 5xx responses or transport failures and clears it on any other response.
    private suspend fun sendRequest(call: suspend () -> HttpResponse): HttpResponse {
        return try {
            // Any status at or above 500 sets the flag. For example, 503 sets true, while 200, 404
            // and a first 401 set false. The retried response after a 401 then overwrites whatever
            // the first one set.
            call().also { response ->
                syncingState.value = response.status.value >= 500
            }
        } catch (error: Exception) {
            // Cancellation is rethrown before the flag changes, so a cancelled coroutine never
            // marks sync as failing.
            if (error is CancellationException) throw error
            // Other exceptions, such as a refused connection or a timeout, set the flag and are
            // rethrown, so the caller's runCatching records the same error.
            syncingState.value = true
            throw error
        }
    }

    // Retries once with a refreshed token on 401; a 403 with "upgrade_required" resets the tier.
    private suspend fun sendAuthorized(request: suspend (String) -> HttpResponse): HttpResponse {
        // With no token, error() throws IllegalStateException before any request is sent, so
        // syncingState is left as it was and the caller's Result fails.
        val token = authTokenProvider.getAccessToken()
            ?: error("No Tangle access token available")
        val response = sendRequest { request(token) }
        // Every status except 401, including 403 and 5xx, goes back to the caller unchanged, and
        // the caller decides whether it is a failure.
        if (response.status != HttpStatusCode.Unauthorized) {
            if (response.status == HttpStatusCode.Forbidden) {
                // For a 403 the body is decoded as UpgradeRequiredResponse. A decode failure is
                // swallowed, so a 403 with another body simply skips the tier reset.
                val upgradeError = runCatching { response.body<UpgradeRequiredResponse>() }.getOrNull()
                if (upgradeError?.error == "upgrade_required") {
                    // Only the exact error string "upgrade_required" resets the tier, and the 403
                    // is still returned, so the call still fails.
                    entitlementManager.resetTier()
                }
            }
            return response
        }

        // The message is built lazily in a lambda and is logged once for each 401.
        logger2.warn("KtorCollectionSyncClient") {
            "Got 401 — invalidating token and retrying collection sync request"
        }
        // The token is refreshed before it is read again; reading it first would resend the
        // rejected token.
        authTokenProvider.refreshAccessToken()
        val retriedToken = authTokenProvider.getAccessToken()
            ?: error("No Tangle access token available after retry")
        // There is only one retry. Its response is returned whatever its status, so a second 401
        // reaches the caller's status check and fails there.
        return sendRequest { request(retriedToken) }
    }

    private companion object
}

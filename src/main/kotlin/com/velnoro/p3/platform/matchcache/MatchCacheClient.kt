package com.velnoro.p3.platform.matchcache

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.RequestSigner
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

/**
 * HTTP client implementation for [MatchSubmitter].
 *
 * Owns an in-memory lookup cache with a 1-hour TTL keyed by the Tangle
 * environment, the source track and the sorted target types. The cache is
 * wiped after a successful definitive match attempt report, a successful
 * merge or merge batch report, an accepted match assertion in an
 * observation batch, and on [clearCache].
 *
 * When Tangle is not ready ([EnvironmentManager.isReady] is false), all
 * methods return safe defaults without attempting HTTP. Failures are logged
 * and degrade to the same defaults; match lookups degrade to an empty
 * [MatchLookup]. Observation batch submission rethrows
 * [MatchCacheException] and [RateLimitedException].
 *
 * Request bodies are encoded with [json] directly rather than through
 * Ktor's content-negotiation plugin.
 */
class MatchCacheClient(
    internal val httpClient: HttpClient,
    internal val tangleConfig: EnvironmentManager,
    internal val tangleHub: RequestSigner,
    private val tangleAuth: TokenSource,
    private val logger: Logger2,
) : MatchSubmitter {
    /**
     * This instance only encodes request bodies here. explicitNulls = false leaves null properties
     * out of the payload, and responses are decoded through httpClient.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * In-memory lookup cache for the process lifetime.
     *
     * Keys: "id:[tangleUrl]:[sourceType]:[sourceId]:[sortedTargetTypes]"
     * Values: [MatchLookup] with a 1-hour expiry.
     */
    private val lookupCache = ConcurrentHashMap<String, CacheEntry>()

    fun clearCache() {
        // The size is read before the clear, so it is approximate if puts happen in between.
        val size = lookupCache.size
        lookupCache.clear()
        logger.info(TAG) { "Lookup cache cleared ($size entries removed; manual clear)" }
    }

    override suspend fun lookupMatch(
        sourceType: SourceType,
        sourceTrackId: String,
        targetTypes: Set<SourceType>,
    ): MatchLookup? {
        // A not-ready client returns an empty lookup rather than null, and nothing is cached.
        if (!tangleConfig.isReady) return MatchLookup(sourceType, sourceTrackId, null, emptyList())
        val key = buildCacheKey(sourceType, sourceTrackId, targetTypes)
        getCachedLookup(key)?.let { hit ->
            logger.debug(TAG) { "Cache HIT  $sourceType:$sourceTrackId" }
            return hit
        }

        val result = MatchLookup(sourceType, sourceTrackId, null, emptyList())
        return runCatching {
            val response = withTokenRetry { token ->
                httpClient.get("${tangleConfig.url}/api/v1/match-links") {
                    parameter("sourceType", sourceType.name)
                    parameter("sourceId", sourceTrackId)
                    parameter("targetTypes", targetTypes.joinToString(",") { it.name })
                    // With no token, the request is sent without an Authorization header.
                    token?.let { bearerAuth(it) }
                }
            }
            if (!response.status.isSuccess()) {
                logger.warn(TAG) { "Match-cache lookup returned ${response.status}" }
                // runCatching is inline, so this return leaves lookupMatch directly. getOrElse
                // does not run, and the empty result is not cached, so the next call asks the
                // service again.
                return result
            }
            val lookup = response.body<MatchLookup>()
            // Only successful responses are cached. Failures and non-2xx statuses fall through
            // uncached.
            putCachedLookup(key, lookup)
            logger.debug(TAG) {
                "Cache MISS $sourceType:$sourceTrackId — cached (${lookupCache.size} entries)"
            }
            lookup
        }.getOrElse { error ->
            logFailure("lookup", error)
            result
        }
    }

    override suspend fun enrichTrack(submission: TrackEnrichmentSubmission): TrackEnrichmentResult {
        if (!tangleConfig.isReady) return TrackEnrichmentResult()
        return runCatching {
            val response = withTokenRetry { token ->
                httpClient.post("${tangleConfig.url}/api/v1/track-enrichment") {
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(submission))
                    token?.let { bearerAuth(it) }
                }
            }
            if (!response.status.isSuccess()) {
                logger.warn(TAG) { "Match-cache enrichment returned ${response.status}" }
                return TrackEnrichmentResult()
            }
            response.body<TrackEnrichmentResult>()
        }.getOrElse { error ->
            logFailure("enrichment", error)
            TrackEnrichmentResult()
        }
    }

    override suspend fun reportAttempt(submission: AttemptSubmission): AttemptReportResult? {
        if (!tangleConfig.isReady) return null
        return runCatching {
            // The payload is encoded once, so the retry after a 401 sends the same string.
            val payload = json.encodeToString(submission)
            val response = withTokenRetry { token ->
                httpClient.post("${tangleConfig.url}/api/v1/search-attempts") {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                    token?.let { bearerAuth(it) }
                }
            }
            if (!response.status.isSuccess()) {
                logger.warn(TAG) { "Match-cache attempt report returned ${response.status}" }
                return null
            }
            // Only a definitive match attempt invalidates cached lookups.
            if (isSuccessfulMatch(submission)) {
                clearEntries("successful match attempt report")
            }
            val result = response.body<AttemptReportResult>()
            result
        }.getOrElse { error ->
            logFailure("attempt report", error)
            null
        }
    }

    /**
     * Whether [submission] is a fully-resolved match: a
     * [MatchOutcome.SEARCH_MATCH] with source and target type and both
     * non-blank track ids.
     */
    private fun isSuccessfulMatch(submission: AttemptSubmission): Boolean =
        submission.outcome == MatchOutcome.SEARCH_MATCH &&
                submission.sourceType != null &&
                !submission.sourceTrackId.isNullOrBlank() &&
                submission.targetType != null &&
                !submission.targetTrackId.isNullOrBlank()

    override suspend fun submitMerge(submission: MergeSubmission): MergeResult? {
        if (!tangleConfig.isReady) return null
        return runCatching {
            val payload = json.encodeToString(submission)
            val response = withTokenRetry { token ->
                httpClient.post("${tangleConfig.url}/api/v1/track-merges") {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                    token?.let { bearerAuth(it) }
                }
            }
            if (!response.status.isSuccess()) {
                logger.warn(TAG) { "Match-cache merge report returned ${response.status}" }
                return null
            }
            // Here the body is decoded first. A decode failure returns null and leaves the cache
            // untouched.
            val result = response.body<MergeResult>()
            clearEntries("successful merge report")
            result
        }.getOrElse { error ->
            logFailure("merge report", error)
            null
        }
    }

    override suspend fun submitMerges(submissions: List<MergeSubmission>): MergeBatchResult? {
        if (!tangleConfig.isReady) return null
        // An empty batch makes no HTTP call. This check runs after the readiness check, so a
        // not-ready client still returns null.
        if (submissions.isEmpty()) return MergeBatchResult(emptyList())
        return runCatching {
            val payload = json.encodeToString(MergeBatchSubmission(submissions))
            val response = withTokenRetry { token ->
                httpClient.post("${tangleConfig.url}/api/v1/track-merges/batch") {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                    token?.let { bearerAuth(it) }
                }
            }
            if (!response.status.isSuccess()) {
                logger.warn(TAG) { "Match-cache merge batch report returned ${response.status}" }
                return null
            }
            val result = response.body<MergeBatchResult>()
            clearEntries("successful merge batch report")
            result
        }.getOrElse { error ->
            logFailure("merge batch report", error)
            null
        }
    }

    override suspend fun submitMetadataObservations(
        observations: List<MetadataObservationSubmission>,
    ): MetadataObservationBatchResult? {
        if (!tangleConfig.isReady) return null
        // An empty list makes no HTTP call and reports zero accepted.
        if (observations.isEmpty()) return MetadataObservationBatchResult(stored = 0)
        return runCatching {
            val response = withTokenRetry { token ->
                httpClient.post("${tangleConfig.url}/api/v1/metadata-observations") {
                    contentType(ContentType.Application.Json)
                    setBody(json.encodeToString(MetadataObservationBatchSubmission(observations)))
                    token?.let { bearerAuth(it) }
                }
            }
            if (!response.status.isSuccess()) {
                logger.warn(TAG) {
                    "Metadata observation submission returned ${response.status}"
                }
                return null
            }
            response.body<MetadataObservationBatchResult>()
        }.getOrElse { error ->
            logFailure("metadata observation submission", error)
            null
        }
    }

    override suspend fun submitObservationBatch(
        submission: ObservationBatchSubmission,
    ): ObservationBatchResult? {
        if (!tangleConfig.isReady) return null
        // An empty batch makes no HTTP call and cannot clear the cache.
        if (submission.observations.isEmpty()) return ObservationBatchResult(results = emptyList())
        return runCatching {
            val payload = json.encodeToString(submission)
            val response = withTokenRetry { token ->
                httpClient.post("${tangleConfig.url}/api/v1/observations/batch") {
                    contentType(ContentType.Application.Json)
                    setBody(payload)
                    token?.let { bearerAuth(it) }
                }
            }
            if (!response.status.isSuccess()) {
                // 404 or 405: the service does not offer this endpoint;
                // signal the caller instead of returning null.
                if (response.status == HttpStatusCode.NotFound ||
                    response.status == HttpStatusCode.MethodNotAllowed
                ) {
                    // This throw lands in getOrElse below, which must rethrow it.
                    throw MatchCacheException()
                }
                // 429: rate limited; signal the caller with the Retry-After delay.
                if (response.status == HttpStatusCode.TooManyRequests) {
                    // Null retryAfterMs means the header was absent or not in the seconds form.
                    throw RateLimitedException(retryAfterMs = parseRetryAfter(response))
                }
                logger.warn(TAG) {
                    "Observation batch submission returned ${response.status}"
                }
                return null
            }
            val result = response.body<ObservationBatchResult>()
            // An accepted or duplicate MATCH_ASSERTION from this batch
            // invalidates cached lookups.
            val matchResults = submission.observations
                .filter { it.kind == ObservationKind.MATCH_ASSERTION }
                .mapTo(HashSet()) { it.clientObservationId }
            // DUPLICATE counts as confirmed too. Any other acceptance value leaves the cache as it
            // is.
            val matchWriteConfirmed = result.results.any {
                it.clientObservationId in matchResults &&
                    it.acceptance in setOf(
                        ObservationAcceptance.ACCEPTED,
                        ObservationAcceptance.DUPLICATE,
                    )
            }
            if (matchWriteConfirmed) clearEntries("accepted unified match assertion")
            result
        }.getOrElse { error ->
            if (error is MatchCacheException || error is RateLimitedException) throw error
            logFailure("observation batch submission", error)
            null
        }
    }

    /**
     * Parses a `Retry-After` header in the seconds form (a non-negative
     * integer number of seconds) into milliseconds, or returns null if the
     * header is absent or not in that form.
     */
    private fun parseRetryAfter(response: HttpResponse): Long? {
        val seconds = response.headers[HttpHeaders.RetryAfter]?.trim()?.toLongOrNull()
            ?.takeIf { it >= 0 }
            ?: return null
        // Converts seconds to milliseconds, e.g. "Retry-After: 120" gives 120000.
        return seconds * 1000
    }

    /**
     * Runs [request] with the current access token and, on a 401 with a
     * token present, invalidates the token and retries once.
     */
    private suspend fun withTokenRetry(request: suspend (token: String?) -> HttpResponse): HttpResponse {
        var token = tangleAuth.getAccessToken()
        var response = request(token)
        // Only a request that carried a token is retried, and only once. A second 401 is returned
        // to the caller unchanged.
        if (response.status == HttpStatusCode.Unauthorized && token != null) {
            logger.info(TAG) { "Got 401 — invalidating token and retrying" }
            tangleAuth.refreshAccessToken()
            // The token is read again after the refresh. If it is still null, the retry goes out
            // without an Authorization header.
            token = tangleAuth.getAccessToken()
            response = request(token)
        }
        return response
    }

    /**
     * expiresAtMs is an absolute wall-clock time from System.currentTimeMillis.
     */
    private data class CacheEntry(val value: MatchLookup, val expiresAtMs: Long)

    /**
     * Builds the cache key by combining the Tangle instance URL and the
     * source identity. Lookups against different environments or different
     * targets must not share cached results.
     */
    private fun buildCacheKey(sourceType: SourceType, sourceTrackId: String, targetTypes: Set<SourceType>): String =
        "id:${tangleConfig.url}:${sourceType.name}:$sourceTrackId:${targetTypes.map { it.name }.sorted().joinToString(",")}"

    private fun getCachedLookup(key: String): MatchLookup? {
        val entry = lookupCache[key] ?: return null
        // Strictly greater, so an entry is still a hit at exactly its expiry time. Expired entries
        // are removed only when read or on a full clear.
        if (System.currentTimeMillis() > entry.expiresAtMs) {
            lookupCache.remove(key)
            return null
        }
        return entry.value
    }

    private fun putCachedLookup(key: String, lookup: MatchLookup) {
        lookupCache[key] = CacheEntry(
            lookup,
            System.currentTimeMillis() + 3_600_000, // 1 hour
        )
    }

    /**
     * Drops all cached lookups and logs the wipe with its size and reason.
     */
    private fun clearEntries(reason: String) {
        val size = lookupCache.size
        lookupCache.clear()
        logger.info(TAG) { "Lookup cache cleared ($size entries removed; $reason)" }
    }

    /**
     * Logs a failed call: connectivity errors at WARN with a description of
     * the failure, anything else at ERROR with the error message.
     */
    private fun logFailure(operation: String, error: Throwable) {
        if (CollectionSyncErrors.isConnectivityError(error)) {
            logger.warn(TAG) {
                "Match-cache $operation unavailable: " +
                    CollectionSyncErrors.describeFailure(error, tangleConfig.url)
            }
        } else {
            // Falls back to the class name when there is no message, and to "" for a class with no
            // simple name.
            val reason = error.message ?: error::class.simpleName ?: ""
            logger.error(TAG) { "Match-cache $operation failed: $reason" }
        }
    }

    companion object {
        private const val TAG = "KtorMatchCacheClient"
    }
}

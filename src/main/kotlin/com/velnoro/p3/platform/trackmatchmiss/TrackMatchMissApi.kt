/*
 * Sends track match miss reports, resolutions and purge requests as JSON POSTs to three paths
 * under the configured Tangle base url, each with a bearer token. Every public call first checks
 * isEnabled and returns false without sending anything when it fails. Each request goes through
 * sendRequest, which handles a single token refresh on 401. Exceptions raised while sending are
 * logged as warnings and turned into false, so callers only ever get a Boolean success flag.
 */
package com.velnoro.p3.platform.trackmatchmiss

import com.velnoro.p3.api.matching.TrackMatchMissPurgeRequest
import com.velnoro.p3.api.matching.TrackMatchMissReport
import com.velnoro.p3.api.matching.TrackMatchMissResolution
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class TrackMatchMissApi(
    private val client: HttpClient,
    private val tangleConfig: EnvironmentManager,
    private val tangleService: TokenSource,
    private val logger: Logger2,
) {

    /**
     * True only when the environment reports ready and a token can be obtained; a null token
     * disables all three calls.
     */
    suspend fun isEnabled(): Boolean {
        if (!tangleConfig.isReady) return false
        return tangleService.getAccessToken() != null
    }

    suspend fun reportMisses(entries: List<TrackMatchMissReport>): Boolean {
        val path = "/api/v1/track-match-misses"
        if (!isEnabled()) return false
        // Yields true only for a 2xx status; a non-success status such as 400 or 500 gives false
        // without any log line, while a thrown exception is logged before defaulting to false.
        return runCatching {
            sendRequest { token ->
                client.post {
                    url("${tangleConfig.url}$path")
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(entries)
                }
            }.status.isSuccess()
        }.onFailure { error ->
            logger.warn(TAG) { "Track match miss call $path failed: ${error.message}" }
        }.getOrDefault(false)
    }

    suspend fun resolveMiss(resolution: TrackMatchMissResolution): Boolean {
        val path = "/api/v1/track-match-misses/resolve"
        if (!isEnabled()) return false
        return runCatching {
            sendRequest { token ->
                client.post {
                    url("${tangleConfig.url}$path")
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(resolution)
                }
            }.status.isSuccess()
        }.onFailure { error ->
            logger.warn(TAG) { "Track match miss call $path failed: ${error.message}" }
        }.getOrDefault(false)
    }

    suspend fun purgeMisses(request: TrackMatchMissPurgeRequest): Boolean {
        val path = "/api/v1/track-match-misses/purge"
        if (!isEnabled()) return false
        return runCatching {
            sendRequest { token ->
                client.post {
                    url("${tangleConfig.url}$path")
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            }.status.isSuccess()
        }.onFailure { error ->
            logger.warn(TAG) { "Track match miss call $path failed: ${error.message}" }
        }.getOrDefault(false)
    }

    // Sends the request once; on 401 refreshes the token and retries a single time.
    private suspend fun sendRequest(
        block: suspend (String) -> HttpResponse,
    ): HttpResponse {
        // Fetches the token again rather than reusing the one from isEnabled; if it is null by
        // now, the throw is caught by the caller's runCatching and becomes false.
        val token = tangleService.getAccessToken()
            ?: throw IllegalStateException("No Tangle access token available")
        val response = block(token)
        // Only 401 triggers a refresh; for example, a 403 or 500 is returned as is.
        if (response.status != HttpStatusCode.Unauthorized) return response
        tangleService.refreshAccessToken()
        val refreshed = tangleService.getAccessToken()
            ?: throw IllegalStateException("No Tangle access token after retry")
        // The retried response is returned whatever its status, so a second 401 makes the caller
        // return false.
        return block(refreshed)
    }

    companion object {
        private const val TAG = "TrackMatchMissApi"
    }
}

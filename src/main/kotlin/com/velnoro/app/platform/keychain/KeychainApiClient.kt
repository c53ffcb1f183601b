/*
 * Wraps a keychain HTTP service with Ktor. Each public method builds a URL from the environment's
 * base url, sends a bearer-authenticated request through executeWithRetry, and maps the status and
 * error body into a nullable value, a Boolean or a sealed state. executeWithRetry returns null
 * when the environment isn't ready, no token is available or the request throws, and every caller
 * turns that null into its own failure value. Error codes come from a JSON body's "error" field.
 */
package com.velnoro.app.platform.keychain

import com.velnoro.p3.api.keychain.BrowserSessionDepositRequest
import com.velnoro.p3.api.keychain.BrowserSessionResponse
import com.velnoro.p3.api.keychain.KeychainAccessResponse
import com.velnoro.p3.api.keychain.KeychainDepositRequest
import com.velnoro.p3.api.keychain.KeychainGrantDto
import com.velnoro.p3.api.keychain.KeychainListResponse
import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable

class KeychainApiClient(
    private val httpClient: HttpClient,
    private val session: EnvironmentManager,
    private val tokenProvider: TokenSource,
) : KeychainApiClient2 {

    /**
     * Null means the grants couldn't be obtained: transport failure, a non-success status or an
     * unparsable body. An empty list means the server returned no grants.
     */
    suspend fun listGrants(): List<KeychainGrantDto>? {
        val response = executeWithRetry { token ->
            httpClient.get {
                url(buildUrl("/keychain"))
                addAuthHeader(token)
            }
        } ?: return null
        if (!response.status.isSuccess()) return null
        return runCatching { response.body<KeychainListResponse>().grants }.getOrNull()
    }

    suspend fun depositGrant(platform: KeychainPlatform, request: KeychainDepositRequest): KeychainGrantState {
        val response = executeWithRetry { token ->
            httpClient.put {
                url(buildUrl("/keychain/${platform.pathSegment()}"))
                addAuthHeader(token)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        } ?: return KeychainGrantState.Failed
        if (!response.status.isSuccess()) {
            // The body's error code decides the state: "grant_invalid" gives Invalid,
            // "disconnected" gives Disconnected, and any other or unreadable code gives Failed.
            return when (response.readError()) {
                "grant_invalid" -> KeychainGrantState.Invalid
                "disconnected" -> KeychainGrantState.Disconnected
                else -> KeychainGrantState.Failed
            }
        }
        // A success body that fails to parse yields Failed instead of throwing.
        return runCatching { KeychainGrantState.Stored(response.body<KeychainGrantDto>()) }
            .getOrElse { KeychainGrantState.Failed }
    }

    override suspend fun fetch(platform: KeychainPlatform, force: Boolean): KeychainTokenState {
        // With force the query flag is appended, giving "/keychain/<segment>/access?force=true".
        // Without it the path has no query.
        val path = "/keychain/${platform.pathSegment()}/access" + if (force) "?force=true" else ""
        val response = executeWithRetry { token ->
            httpClient.post {
                url(buildUrl(path))
                addAuthHeader(token)
            }
        } ?: return KeychainTokenState.Unavailable
        if (!response.status.isSuccess()) {
            return when (response.readError()) {
                "not_connected" -> KeychainTokenState.NotConnected
                "needs_reauth" -> KeychainTokenState.NeedsReauth
                else -> KeychainTokenState.Unavailable
            }
        }
        val access = runCatching { response.body<KeychainAccessResponse>() }.getOrNull()
            ?: return KeychainTokenState.Unavailable
        // A secret takes precedence over a token. A Token result needs both accessToken and
        // expiresAtMs, and any other combination falls through to Unavailable.
        access.secret?.let { return KeychainTokenState.Secret(it, access.grantVersion) }
        if (access.accessToken != null && access.expiresAtMs != null) {
            return KeychainTokenState.Token(access.accessToken, access.expiresAtMs)
        }
        return KeychainTokenState.Unavailable
    }

    suspend fun getBrowserSession(): LookupResult {
        val response = executeWithRetry { token ->
            httpClient.get {
                url(buildUrl("/keychain/browser-session"))
                addAuthHeader(token)
            }
        } ?: return LookupResult.Unavailable
        // Only a 404 whose error code is "not_connected" means there is no session (None). A 404
        // for any other reason is treated as Unavailable.
        if (response.status == HttpStatusCode.NotFound) {
            return if (response.readError() == "not_connected") LookupResult.None else LookupResult.Unavailable
        }
        if (!response.status.isSuccess()) return LookupResult.Unavailable
        return runCatching { LookupResult.Found(response.body<BrowserSessionResponse>()) }
            .getOrElse { LookupResult.Unavailable }
    }

    suspend fun depositBrowserSession(request: BrowserSessionDepositRequest): Boolean {
        val response = executeWithRetry { token ->
            httpClient.put {
                url(buildUrl("/keychain/browser-session"))
                addAuthHeader(token)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        }
        // A null response (not ready, no token or an exception) and a non-success status both give
        // false.
        return response?.status?.isSuccess() == true
    }

    suspend fun deleteBrowserSession(token: String? = null): Boolean {
        // A caller-supplied token bypasses the token provider and turns off the 401
        // refresh-and-retry path in executeWithRetry.
        val response = executeWithRetry(token) { activeToken ->
            httpClient.delete {
                url(buildUrl("/keychain/browser-session"))
                addAuthHeader(activeToken)
            }
        }
        return response?.status?.isSuccess() == true
    }

    suspend fun revokeGrant(platform: KeychainPlatform, grantVersion: Long?): Boolean {
        // A grantVersion of 7 gives "?grantVersion=7". Null gives an empty query, so the delete
        // names no version.
        val query = grantVersion?.let { "?grantVersion=$it" }.orEmpty()
        val response = executeWithRetry { token ->
            httpClient.delete {
                url(buildUrl("/keychain/${platform.pathSegment()}$query"))
                addAuthHeader(token)
            }
        }
        return response?.status?.isSuccess() == true
    }

    /**
     * session.url is concatenated as-is, so the path's leading slash is the only separator.
     */
    private fun buildUrl(path: String): String = "${session.url}$path"

    private fun HttpRequestBuilder.addAuthHeader(token: String) {
        header(HttpHeaders.Authorization, "Bearer $token")
    }

    /**
     * Returns null when the body can't be read or decoded as ErrorBody.
     */
    private suspend fun HttpResponse.readError(): String? =
        runCatching { body<ErrorBody>().error }.getOrNull()

    // Without an explicit token, a 401 triggers one token refresh and a single retry.
    private suspend fun executeWithRetry(
        accessToken: String? = null,
        block: suspend (String) -> HttpResponse,
    ): HttpResponse? {
        // A not-ready environment returns null before any token lookup or request.
        if (!session.isReady) return null
        return try {
            val initialToken = accessToken ?: tokenProvider.getAccessToken() ?: return null
            val response = block(initialToken)
            if (accessToken == null && response.status == HttpStatusCode.Unauthorized) {
                // After the refresh, the retry uses whatever token the provider now returns. The
                // second response is returned even if it is another 401, so at most two requests
                // are made.
                tokenProvider.refreshAccessToken()
                val newToken = tokenProvider.getAccessToken() ?: return null
                block(newToken)
            } else {
                response
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * The error field defaults to null, so a JSON object without it still decodes, and readError
     * returns null.
     */
    @Serializable
    private data class ErrorBody(val error: String? = null)
}

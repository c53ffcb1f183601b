/*
 * Wraps two authenticated calls to the Tangle user endpoints. getMe and setUsername each check
 * that the environment is ready, then hand a request builder to withAuth, which adds the bearer
 * token and retries once with a refreshed token after a 401. getMe reports failures as a failed
 * Result, while setUsername maps them to CredentialState values.
 */
package com.velnoro.platform.auth

import com.velnoro.p3.api.auth.ErrorResponse
import com.velnoro.p3.api.auth.MeResponse
import com.velnoro.p3.api.auth.SetUsernameRequest
import com.velnoro.p3.api.auth.SetUsernameResponse
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class AuthApi2(
    private val httpClient: HttpClient,
    private val tangleConfig: EnvironmentManager,
    private val tokenStore: TokenSource,
) {
    /**
     * A disabled environment, a missing token, a non-2xx status or an unreadable body all become
     * Result.failure carrying the given message.
     */
    suspend fun getMe(): Result<MeResponse> = runCatching {
        check(tangleConfig.isReady) { "Tangle API disabled" }
        val response = withAuth { token ->
            httpClient.get("${tangleConfig.url}/user/me") {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
        }
        // This runs after withAuth's retry, so a second 401 after a refresh ends up here as a
        // failure.
        require(response.status.isSuccess()) { "/user/me returned ${response.status}" }
        response.body<MeResponse>()
    }

    /**
     * Set the username of the current account.
     * Returns [CredentialState.Set] with the stored username on success, a specific
     * result for well-known error codes, and [CredentialState.Failed] for anything else.
     */
    suspend fun setUsername(username: String): CredentialState {
        // Any exception before a response arrives, such as a missing token, returns Failed instead
        // of throwing.
        val response = runCatching {
            check(tangleConfig.isReady) { "Tangle API disabled" }
            withAuth { token ->
                httpClient.put("${tangleConfig.url}/user/me/username") {
                    header(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(SetUsernameRequest(username))
                }
            }
        }.getOrElse { return CredentialState.Failed }

        if (!response.status.isSuccess()) {
            // Map well-known error codes; anything else is a generic failure
            val errCode = runCatching { response.body<ErrorResponse>().error }.getOrNull()
            return when (errCode) {
                "username_taken"           -> CredentialState.Taken
                "username_already_changed" -> CredentialState.AlreadyChanged
                "invalid_username"         -> CredentialState.Invalid
                else                       -> CredentialState.Failed
            }
        }
        // A 2xx response whose body can't be read as SetUsernameResponse still yields Failed.
        return runCatching { CredentialState.Set(response.body<SetUsernameResponse>().username) }
            .getOrDefault(CredentialState.Failed)
    }

    // Runs the request with the current access token; on 401 refreshes the token and retries once
    private suspend fun withAuth(
        block: suspend (String) -> HttpResponse,
    ): HttpResponse {
        val token = tokenStore.getAccessToken()
            ?: error("No access token available")
        val response = block(token)
        // Every status except 401, including other errors, goes back unchanged for the caller to
        // judge.
        if (response.status != HttpStatusCode.Unauthorized) return response

        // The token is re-read after the refresh, and the second response is returned whatever its
        // status, so at most two requests go out.
        tokenStore.refreshAccessToken()
        val freshToken = tokenStore.getAccessToken()
            ?: error("No access token after refresh")
        return block(freshToken)
    }
}

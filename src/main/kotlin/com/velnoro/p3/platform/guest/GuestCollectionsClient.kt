/*
 * Fetches claimed guest collections from the session's `/me/guest-collections` endpoint and
 * decodes the JSON reply. It returns an empty response without calling the network when the
 * session is not ready or no access token exists. After a bearer-authorized GET, a 401 triggers
 * one token refresh and one resend. Any remaining non-success status throws, and a successful body
 * is decoded.
 */
package com.velnoro.p3.platform.guest

import com.velnoro.p3.api.guest.ClaimedGuestCollectionsResponse
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class GuestCollectionsClient(
    private val httpClient: HttpClient,
    private val authSession: EnvironmentManager,
    private val tokenSource: TokenSource
) {
    /**
     * Unknown keys in the reply are skipped, so extra server fields do not make decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun fetchCollections(): ClaimedGuestCollectionsResponse {
        if (!authSession.isReady) {
            return ClaimedGuestCollectionsResponse()
        }

        val token = tokenSource.getAccessToken() ?: return ClaimedGuestCollectionsResponse()
        val endpoint = "${authSession.url}/me/guest-collections"

        val firstAttempt = httpClient.prepareGet(endpoint) {
            header(HttpHeaders.Authorization, "Bearer $token")
        }.execute()
        // Retry once with a refreshed token when the first attempt is rejected.
        val response = if (firstAttempt.status == HttpStatusCode.Unauthorized) {
            tokenSource.refreshAccessToken()
            // If the refresh yields no token, this returns an empty result instead of throwing.
            val refreshedToken = tokenSource.getAccessToken() ?: return ClaimedGuestCollectionsResponse()
            httpClient.prepareGet(endpoint) {
                header(HttpHeaders.Authorization, "Bearer $refreshedToken")
            }.execute()
        } else {
            firstAttempt
        }

        val body = response.bodyAsText()
        // A second 401 after the retry also ends here as an exception carrying only the status.
        if (!response.status.isSuccess()) {
            throw IllegalArgumentException("guest collections request failed: ${response.status}")
        }

        return json.decodeFromString(ClaimedGuestCollectionsResponse.serializer(), body)
    }
}

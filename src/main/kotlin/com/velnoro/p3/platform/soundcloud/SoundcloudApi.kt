/*
 * Sends a PUT that renames one SoundCloud playlist through the retrying HTTP client, authorizing
 * with the access token of an authenticated state; any exception is first handed to rethrowFailure
 * and, if that returns, logged and turned into null.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.p3.logging.Logger
import com.velnoro.network.RetryingHttpClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.AuthState
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class SoundcloudApi(
    internal val httpClient: RetryingHttpClient,
    internal val logger: Logger,
) {

    /**
     * Renames a SoundCloud playlist. Returns the updated playlist, or null when
     * the request fails.
     */
    suspend fun updatePlaylist(auth: AuthState, playlistId: Long, title: String): SoundcloudPlaylist? {
        // Callers must pass an Authenticated state: the cast sits outside the try, so any other
        // state ends in a ClassCastException rather than null.
        val token = (auth as AuthState.Authenticated).accessToken
        val url = "https://api.soundcloud.com/playlists/$playlistId"
        return try {
            // Only the title is sent, nested under a playlist key, so no other playlist field is
            // part of the body.
            val body = buildJsonObject {
                putJsonObject("playlist") {
                    put("title", title)
                }
            }
            httpClient.fetchWithRetry<SoundcloudPlaylist?>(url) {
                method = HttpMethod.Put
                header(HttpHeaders.Authorization, "OAuth $token")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: Exception) {
            e.rethrowFailure()
            logger.error("SoundcloudApi", "Error updating playlist: ${e.message}", e)
            null
        }
    }
}

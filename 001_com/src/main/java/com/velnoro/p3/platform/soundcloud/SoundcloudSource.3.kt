package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.AuthState
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

class SoundcloudSource {

    suspend fun deletePlaylist(auth: AuthState, playlistId: Long): Boolean = runApiCall {
        // A non-Authenticated state fails this cast before any request is sent, outside the try
        // below, so it never becomes a false result.
        val token = (auth as AuthState.Authenticated).accessToken
        val url = "https://api.soundcloud.com/playlists/$playlistId"
        try {
            val configureRequest: HttpRequestBuilder.() -> Unit = {
                method = HttpMethod.Delete
                header(HttpHeaders.Authorization, "OAuth $token")
            }
            // The response body carries no payload; it is only decoded as Unit.
            apiClient.fetchWithRetry<Unit>(url, configureRequest)
            true
        } catch (e: Exception) {
            // Exceptions that rethrowFailure lets through are logged and reported as false.
            rethrowFailure(e)
            logger.error("SoundcloudApi", "Error deleting playlist: ${e.message}", e)
            false
        }
    }

}

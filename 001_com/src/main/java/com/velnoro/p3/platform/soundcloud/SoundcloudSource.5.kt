package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.ApiClient
import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.AuthState
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

class SoundcloudSource(
    private val apiClient: ApiClient,
    private val logger: Logger
) {

    private suspend fun fetchMe(authState: AuthState): SoundcloudMe? {
        // Any state other than Authenticated returns null without a network call, so callers get
        // the same null as for a failed request.
        if (authState !is AuthState.Authenticated) return null
        val request: suspend () -> SoundcloudMe? = {
            val accessToken = authState.accessToken
            try {
                // Retries transient failures and rate limits before giving up
                apiClient.fetchWithRetry<SoundcloudMe?>("https://api.soundcloud.com/me") {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                    header("Accept", "application/json")
                }
            } catch (e: Exception) {
                rethrowFailure(e)
                // Exceptions that get past rethrowFailure are logged and turned into null.
                logger.error("SoundcloudApi", "Error getting user: ${e.message}", e)
                null
            }
        }
        return request()
    }
}

package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

/**
 * Builds and sends one Spotify request through the retrying client, applying the caller's header/URL configuration.
 */
internal class ThirdRequestSender(
    private val api: SpotifyApi,
    private val url: String,
    private val configure: (HttpRequestBuilder) -> Unit,
) {
    /**
     * Calling this twice sends the request twice; configure is reapplied through
     * api.httpClient each time.
     */
    suspend fun sendRequest(): HttpResponse = api.httpClient.fetchWithRetry(url, configure)
}

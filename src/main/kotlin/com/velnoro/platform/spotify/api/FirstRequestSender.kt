package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

/**
 * Builds and sends one Spotify request through the retrying client, applying the caller's header/URL configuration.
 */
internal class FirstRequestSender(
    private val api: SpotifyApi,
    private val url: String,
    private val configure: (HttpRequestBuilder) -> Unit,
) {
    /**
     * Each call asks api for the retrying client again and resends url with configure.
     */
    suspend fun sendRequest(): HttpResponse = api.httpClient.fetchWithRetry(url, configure)
}

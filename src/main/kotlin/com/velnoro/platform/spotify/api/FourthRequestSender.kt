package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

/**
 * Builds and sends one Spotify request through the retrying client, applying the caller's header/URL configuration.
 */
internal class FourthRequestSender(
    private val api: SpotifyApi,
    private val url: String,
    private val configure: (HttpRequestBuilder) -> Unit,
) {
    /**
     * Every invocation repeats the request to url, looking up api.httpClient and applying
     * configure anew.
     */
    suspend fun sendRequest(): HttpResponse = api.httpClient.fetchWithRetry(url, configure)
}

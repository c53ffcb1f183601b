package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

/**
 * Builds and sends one Spotify request through the retrying client, applying the caller's header/URL configuration.
 */
internal class SecondRequestSender(
    private val api: SpotifyApi,
    private val url: String,
    private val configure: (HttpRequestBuilder) -> Unit,
) {
    /**
     * Nothing is cached here; every call resends url with configure through a fresh retryingClient
     * lookup.
     */
    suspend fun sendRequest(): HttpResponse = api.httpClient.fetchWithRetry(url, configure)
}

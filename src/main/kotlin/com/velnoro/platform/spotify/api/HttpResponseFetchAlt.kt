/*
 * Holds a path and request configuration so api.httpClient.fetchWithRetry can later run as a
 * no-argument suspend function.
 */
package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

internal class HttpResponseFetchAlt(private val api: SpotifyApi, private val path: String, private val configure: HttpRequestBuilder.() -> Unit) {
    internal suspend fun runSuspend(): HttpResponse {
        return api.httpClient.fetchWithRetry(path, configure)
    }
}

/*
 * Holds a path and request configuration so ChangePlaylistDetails can pass runSuspend, which calls
 * api.httpClient.fetchWithRetry, as a function reference.
 */
package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse

internal class HttpResponseFetchSecond(private val api: SpotifyApi, private val path: String, private val configure: HttpRequestBuilder.() -> Unit) {
    internal suspend fun runSuspend(): HttpResponse {
        return api.httpClient.fetchWithRetry(path, configure)
    }
}

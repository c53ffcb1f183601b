/*
 * Holds a path and request configuration so runSuspend can later return the String from
 * api.httpClient.fetchRawJson.
 */
package com.velnoro.platform.spotify.api

import io.ktor.client.request.HttpRequestBuilder

internal class TextRequest(private val api: SpotifyApi, private val path: String, private val configure: HttpRequestBuilder.() -> Unit) {
    internal suspend fun runSuspend(): String {
        return api.httpClient.fetchRawJson(path, configure)
    }
}

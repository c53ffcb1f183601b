/*
 * Fetches one playlist through the client's raw-JSON helper and returns the decoded object
 * together with the exact text it came from.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.p3.platform.spotify.models.SpotifyPlaylist
import io.ktor.client.request.HttpRequestBuilder

/**
 * Fetches a playlist and returns the parsed [SpotifyPlaylist] together with its raw JSON.
 */
private class PlaylistFetch(
    private val api: SpotifyApi,
    private val url: String,
    private val requestBlock: HttpRequestBuilder.() -> Unit,
) {
    suspend fun runSuspend(): Pair<SpotifyPlaylist, String> {
        val client = api.httpClient
        val rawJson = client.fetchRawJson(
            url = url,
            configure = requestBlock,
            maxAttempts = 3,
            respectRateLimit = false,
        )
        // Decoding uses the client's own Json instance, so its parsing settings apply here too.
        return client.json.decodeFromString(SpotifyPlaylist.serializer(), rawJson) to rawJson
    }
}

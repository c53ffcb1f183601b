package com.velnoro.music.platform.opensubsonic

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

/**
 * Reads the user's tracks from a Funkwhale pod's native API.
 */
class FunkwhaleApi(
    private val httpClient: HttpClient,
    private val json: Json,
) {

    /**
     * Every track in scope `me`, following `next` links until the server runs out of pages
     * or [maxPages] pages have been read.
     *
     * Throws [FunkwhaleHttpError] on any non-2xx.
     */
    suspend fun fetchAllTracks(
        serverUrl: String,
        accessToken: String,
        maxPages: Int = 1000,
    ): List<FunkwhaleTrack> {
        val collected = mutableListOf<FunkwhaleTrack>()
        var nextUrl: String? = "${serverUrl.trimEnd('/')}/api/v2/tracks/" +
            "?scope=me&page_size=100"
        var pages = 0

        // maxPages stops the loop even if `next` never becomes null: 1000 pages of 100 is at most
        // 100,000 tracks.
        while (nextUrl != null && pages < maxPages) {
            val text = fetchText(nextUrl, accessToken)
            val page = json.decodeFromString(
                FunkwhalePage.serializer(FunkwhaleTrack.serializer()),
                text,
            )
            collected += page.results
            // Both branches of resolveUrl put the path on serverUrl, so every page request, and
            // the bearer token with it, goes to the configured server whatever host `next` names.
            nextUrl = page.next?.let { resolveUrl(serverUrl, it) }
            pages++
        }

        return collected
    }

    private suspend fun fetchText(url: String, accessToken: String): String {
        val response = httpClient.get(url) {
            header("Authorization", "Bearer $accessToken")
        }
        val status = response.status.value
        // The body is not read on a non-2xx; the caller tells 401/403 apart through isAuthFailure.
        if (status !in 200..299) {
            throw FunkwhaleHttpError(status)
        }
        return response.bodyAsText()
    }

    /**
     * Accepts either an absolute URL or a path-and-query `next`, and returns it as a URL on
     * [serverUrl].
     */
    private fun resolveUrl(serverUrl: String, next: String): String {
        return when {
            next.startsWith("http://") || next.startsWith("https://") -> {
                // Keep the path and query, but put them on the configured server.
                "${serverUrl.trimEnd('/')}${path(next)}"
            }
            else -> "${serverUrl.trimEnd('/')}$next"
        }
    }

    private fun path(absoluteUrl: String): String {
        // Everything after the authority is the path and the query; an absolute URL with
        // no path of its own becomes "/".
        val afterScheme = absoluteUrl.substringAfter("://")
        return afterScheme.substringAfter('/', missingDelimiterValue = "").let { rest ->
            // substringAfter('/') drops the authority together with the slash after it,
            // so the slash is put back here.
            if (rest.isEmpty()) "/" else "/$rest"
        }
    }

    private companion object
}

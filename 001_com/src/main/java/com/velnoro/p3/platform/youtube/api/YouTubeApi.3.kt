package com.velnoro.p3.platform.youtube.api

import com.velnoro.network.rethrowFailure
import io.ktor.client.request.headers
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HeadersBuilder
import io.ktor.http.encodeURLParameter

/**
 * YouTube API client implementation using Ktor HTTP client.
 * Handles authenticated calls to the YouTube Data API v3.
 */
class YouTubeApi {

    private val httpClient = getHttpClient()
    private val logger = getLogger()

    /**
     * Searches for videos matching a query.
     *
     * @param query The search query
     * @param maxResults Maximum number of results
     * @param accessToken OAuth2 access token
     * @return List of sanitized search results, or an empty list if the search fails
     */
    suspend fun searchVideos(
        query: String,
        maxResults: Int,
        accessToken: String,
    ): List<YouTubeSearchResult> {
        return SearchVideos(query, maxResults).search(accessToken)
    }

    private inner class SearchVideos(
        private val query: String,
        private val maxResults: Int,
    ) {
        suspend fun search(accessToken: String): List<YouTubeSearchResult> {
            return try {
                val url =
                    buildString {
                        append("https://www.googleapis.com/youtube/v3/search")
                        append("?part=snippet")
                        append("&q=")
                        // Encoding keeps query text from splitting the URL, so "rock & roll"
                        // arrives as one q value instead of starting a new parameter at "&".
                        append(query.encodeURLParameter())
                        append("&type=video")
                        append("&videoCategoryId=10")
                        append("&maxResults=$maxResults")
                    }

                // Retries, backoff and response decoding are handled by the network client
                val searchResponse =
                    httpClient.fetchWithRetry<YouTubeSearchResponse>(url) {
                        configureRequest(accessToken)
                    }
                // Each item is sanitized one-to-one, so the result has exactly as many entries as
                // the response.
                searchResponse.items.map {
                    YouTubeSearchSanitizer.sanitize(it)
                }
            } catch (e: Exception) {
                // Runs before logging, so any exception it rethrows skips both the log line and
                // the empty-list fallback.
                rethrowFailure(e)
                logger.e("YouTubeApi", "Error searching for '$query': ${e.message}", e)
                // Callers cannot tell a failed search from one with no matches; both yield an
                // empty list.
                emptyList()
            }
        }

        private fun HeadersBuilder.addAuthHeader(accessToken: String) {
            // OAuth2 bearer scheme: the raw token follows "Bearer ".
            append("Authorization", "Bearer $accessToken")
        }

        private fun HttpRequestBuilder.configureRequest(accessToken: String) {
            headers {
                addAuthHeader(accessToken)
            }
        }
    }
}

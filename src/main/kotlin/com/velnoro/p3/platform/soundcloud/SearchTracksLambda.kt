/*
 * Looks up SoundCloud tracks matching a query and maps the decoded JSON into a
 * ProviderSearchResponse. The token from the authenticated state and the query go into
 * SearchRequestConfig, which adds the OAuth header and asks for at most 10 results. Only tracks
 * that carry a permalink become candidates, with title, uploader name, artwork and duration filled
 * in. A failure in the request or in decoding that rethrowFailure does not propagate is logged
 * under the SoundcloudApi tag and returns an empty response.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.SearchMatch
import com.velnoro.network.rethrowFailure
import kotlinx.serialization.decodeFromString

class SearchTracksLambda(
    private val authState: AuthState.Authenticated,
    private val api: SoundcloudApi,
    private val query: String,
) : suspend () -> ProviderSearchResponse {
    override suspend fun invoke(): ProviderSearchResponse {
        val token = authState.accessToken
        return try {
            val config = SearchRequestConfig(token, query)
            val client = api.httpClient
            client.fetchRawJson(
                "https://api.soundcloud.com/tracks",
                config,
                3,
                true
            ).let { body ->
                val tracks = client.json.decodeFromString<List<SoundcloudTrack>>(body)
                // mapNotNull drops any track without permalink_url, because a SearchMatchEntry
                // needs a non-null link.
                val results = tracks.mapNotNull { track ->
                    val url = track.permalink_url ?: return@mapNotNull null
                    // The artist comes from the nested user and is null when user is missing. The
                    // duration is whole seconds cut down from milliseconds, for example 61500
                    // gives 61.
                    SearchMatch.SearchMatchEntry(
                        trackId = track.id,
                        permalinkUrl = url,
                        artworkUrl = track.bestArtworkUrl,
                        matchInfo = SearchMatch.MatchInfo(
                            title = track.title,
                            artist = track.user?.username,
                            durationSeconds = track.duration?.let { it.toLong() / 1000 },
                            album = null,
                        )
                    )
                }
                ProviderSearchResponse(candidates = results)
            }
        } catch (e: Exception) {
            e.rethrowFailure()
            api.logger.error("SoundcloudApi", "Error searching tracks: ${e.message}", e)
            ProviderSearchResponse()
        }
    }
}

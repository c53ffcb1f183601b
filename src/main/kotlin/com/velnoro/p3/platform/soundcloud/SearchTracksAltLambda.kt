/*
 * Runs a SoundCloud track search for one query and turns the JSON reply into search candidates.
 * SearchRequestConfig adds the OAuth header, a limit of 10 and the query text. The body is decoded
 * as a list of SoundcloudTrack, and each usable track becomes a SearchMatchEntry. Exceptions that
 * rethrowFailure lets through are logged and produce an empty ProviderSearchResponse.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState
import com.velnoro.music.platform.ProviderSearchResponse
import com.velnoro.music.platform.SearchMatch
import com.velnoro.network.rethrowFailure
import kotlinx.serialization.decodeFromString

class SearchTracksAltLambda(
    private val authState: AuthState.Authenticated,
    private val api: SoundcloudApi,
    private val query: String,
) : suspend () -> ProviderSearchResponse {
    override suspend fun invoke(): ProviderSearchResponse {
        val token = authState.accessToken
        return try {
            val config = SearchRequestConfig(token, query)
            val client = api.httpClient
            client.fetchRawJson("https://api.soundcloud.com/tracks", config, 3, true).let { body ->
                val tracks = client.json.decodeFromString<List<SoundcloudTrack>>(body)
                // A track with a null permalink_url is skipped, so the candidate list can be
                // shorter than the decoded list.
                val results = tracks.mapNotNull { track ->
                    val url = track.permalink_url ?: return@mapNotNull null
                    // Duration is treated as milliseconds and divided by 1000 with integer
                    // division, so 215999 becomes 215 seconds; album is left null.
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

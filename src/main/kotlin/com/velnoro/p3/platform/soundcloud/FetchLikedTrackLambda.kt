/*
 * Issues an authorized DELETE against the SoundCloud liked-track URL built from trackId and hands
 * back the raw response text, or null.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState

class FetchLikedTrackLambda(
    private val authState: AuthState.Authenticated,
    private val api: SoundcloudApi,
    private val trackId: Long,
) : suspend () -> String? {
    override suspend fun invoke(): String? {
        // The config sets the method to DELETE and adds the OAuth header.
        val config = AuthorizedDeleteConfig(authState.accessToken)
        return api.httpClient.fetchRawJson("https://api.soundcloud.com/likes/tracks/$trackId", config)
    }
}

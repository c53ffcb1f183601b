/*
 * Sends a DELETE to SoundCloud's liked-track endpoint for trackId, authorized with the session's
 * OAuth token, and returns the raw response body, which may be null.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState

class FetchLikedTrackAltLambda(
    private val authState: AuthState.Authenticated,
    private val api: SoundcloudApi,
    private val trackId: Long,
) : suspend () -> String? {
    override suspend fun invoke(): String? =
        api.httpClient.fetchRawJson("https://api.soundcloud.com/likes/tracks/$trackId", AuthorizedDeleteConfig(authState.accessToken))
}

/*
 * Requests the raw JSON of the SoundCloud likes endpoint for one track id and returns the response
 * body as an unparsed string.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState

class SoundcloudLikesFetcher(
    private val authState: AuthState,
    private val source: SoundcloudSource,
    private val trackId: Long,
) {
    suspend fun runSuspend(): String {
        // The unchecked cast throws ClassCastException for any non-Authenticated state, so callers
        // must pass one.
        val accessToken = (authState as AuthState.Authenticated).accessToken
        return source.apiClient.fetchRawJson(
            "https://api.soundcloud.com/likes/tracks/$trackId",
            configure = AuthorizedPostConfig(accessToken),
        )
    }

}

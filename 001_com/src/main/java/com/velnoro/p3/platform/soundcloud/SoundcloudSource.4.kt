package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.RetryingHttpClient
import com.velnoro.music.platform.AuthState

/** Fetches liked tracks from the SoundCloud API, following pagination cursors until exhausted. */
class SoundcloudSource(private val apiClient: RetryingHttpClient) {
    /**
     * Fetch all liked tracks for the authenticated user.
     * @throws Exception if the network request fails
     */
    suspend fun fetchLikes(auth: AuthState): List<SoundcloudLike> {
        // Callers must pass AuthState.Authenticated; any other state throws ClassCastException
        // here.
        val token = (auth as AuthState.Authenticated).accessToken
        val all = mutableListOf<SoundcloudLike>()
        var nextUrl: String? = "https://api.soundcloud.com/me/likes/tracks"

        while (nextUrl != null) {
            // Copying the var into a local val gives a non-null String for the call, since a
            // mutable var is not smart-cast.
            val url: String = nextUrl
            val response: SoundcloudPagedResponse<SoundcloudLike> = apiClient.fetchWithRetry(
                request = PagedRequestConfigurer(token),
                attemptUrl = url,
                deserialize = { body ->
                    apiClient.json.decodeFromString(
                        SoundcloudPagedResponse.serializer(SoundcloudLike.serializer()),
                        body,
                    )
                },
            )

            all.addAll(response.collection)
            // A null next_href ends the loop, so a page without one is the last.
            nextUrl = response.next_href
        }

        return all
    }
}

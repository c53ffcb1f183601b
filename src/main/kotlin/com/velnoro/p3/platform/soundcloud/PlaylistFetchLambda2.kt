/*
 * Gathers all of the signed-in user's SoundCloud playlists by following the paged /me/playlists
 * endpoint, sending the token as an OAuth header and appending each page's collection.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

class PlaylistFetchLambda2(
    private val authState: AuthState,
    private val owner: SoundcloudSource,
) {
    suspend fun run(): List<SoundcloudPlaylist> {
        // The unchecked cast throws ClassCastException unless authState is Authenticated, so run
        // needs a prior sign-in.
        val token = (authState as AuthState.Authenticated).accessToken
        var nextUrl: String? = "https://api.soundcloud.com/me/playlists"
        val all = mutableListOf<SoundcloudPlaylist>()
        // Follow next_href until the last page; each page is fetched and decoded with retries.
        while (nextUrl != null) {
            val url = nextUrl
            val page = owner.apiClient.fetchWithRetry<SoundcloudPagedResponse<SoundcloudPlaylist>>(url) {
                header(HttpHeaders.Authorization, "OAuth $token")
            }
            all += page.collection
            nextUrl = page.next_href
        }
        return all
    }
}

package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

/**
 * Fetches every page of the user's SoundCloud likes, following `next_href`
 * until a page carries none. Each page is requested and decoded through the
 * source's retrying HTTP client, authorized with the access token of [owner].
 * The cursor is sequential (`next_href`), so pages are fetched one after another.
 */
class LikesFetchCoroutine(
    private val owner: AuthState.Authenticated,
    private val source: SoundcloudSource,
) {
    /**
     * Walks every page from the start of the user's likes, yielding the flattened
     * collection in API order. Stops when a page has no [SoundcloudPagedResponse.next_href].
     */
    suspend fun fetchAllLikes(): List<SoundcloudLike> {
        // The token is read once, so every page uses the same token.
        val token = owner.accessToken
        val collected = mutableListOf<SoundcloudLike>()
        var nextUrl: String? = "https://api.soundcloud.com/me/likes/tracks"

        while (nextUrl != null) {
            // A stable non-null copy of the var, passed to the request.
            val url = nextUrl
            val page = source.apiClient.fetchWithRetry<SoundcloudPagedResponse<SoundcloudLike>>(url) {
                header(HttpHeaders.Authorization, "OAuth $token")
            }
            collected.addAll(page.collection)
            // A null next_href ends the loop. A page with an empty collection but a cursor still
            // leads to the next fetch.
            nextUrl = page.next_href
        }
        return collected
    }
}

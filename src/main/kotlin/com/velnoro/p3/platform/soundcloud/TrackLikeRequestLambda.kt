/*
 * Likes one track for the signed-in user by sending an OAuth-authorized POST to its likes URL and
 * returning fetchRawJson's string result undecoded.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

class TrackLikeRequestLambda(
    private val authState: AuthState,
    private val owner: SoundcloudSource,
    private val trackId: Long,
) {
    suspend fun run(): String {
        // Throws ClassCastException unless authState is Authenticated.
        val token = (authState as AuthState.Authenticated).accessToken
        return owner.apiClient.fetchRawJson("https://api.soundcloud.com/likes/tracks/$trackId", configure = {
            method = HttpMethod.Post
            header(HttpHeaders.Authorization, "OAuth $token")
        })
    }
}

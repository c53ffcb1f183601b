/*
 * Builds a JSON body from a title, a visibility flag and track ids, then posts it with an OAuth
 * header through the source's API client, which retries and decodes the reply into a
 * SoundcloudPlaylist. Exceptions raised in the try are logged and turned into null, after
 * rethrowFailure gets the chance to rethrow them.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.AuthState
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Creates a playlist on the user's SoundCloud account containing the given tracks.
 *
 * Returns the created [SoundcloudPlaylist], or null if the request fails.
 */
internal class CreatePlaylistLambda(
    private val auth: AuthState,
    private val source: SoundcloudSource,
    private val title: String,
    private val isPublic: Boolean,
    private val trackIds: List<Long>,
) {
    suspend fun execute(): SoundcloudPlaylist? {
        // The cast sits outside the try, so a non-authenticated state throws ClassCastException to
        // the caller instead of returning null.
        val token = (auth as AuthState.Authenticated).accessToken
        return try {
            val url = "https://api.soundcloud.com/playlists"

            val body = buildJsonObject {
                put("playlist", buildJsonObject {
                    put("title", title)
                    put("sharing", if (isPublic) "public" else "private")
                    putJsonArray("tracks") {
                        // Track order is preserved: ids [42, 7] give URNs soundcloud:tracks:42
                        // then soundcloud:tracks:7, and an empty list sends an empty tracks array.
                        trackIds.forEach { id ->
                            add(buildJsonObject {
                                // SoundCloud's playlist payload identifies tracks by their URN.
                                put("urn", "soundcloud:tracks:$id")
                            })
                        }
                    }
                })
            }

            // Retries and decodes the response through the shared API client.
            source.apiClient.fetchWithRetry<SoundcloudPlaylist?>(
                url = url,
                configure = {
                    method = HttpMethod.Post
                    header(HttpHeaders.Authorization, "OAuth $token")
                    contentType(ContentType.Application.Json)
                    setBody(body)
                },
            )
        } catch (t: Exception) {
            // Any exception rethrown here escapes without reaching the logger below.
            t.rethrowFailure()
            source.logger.error("SoundcloudApi", "Error creating playlist: ${t.message}", t)
            null
        }
    }
}

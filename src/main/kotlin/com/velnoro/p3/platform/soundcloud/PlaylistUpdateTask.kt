/*
 * Sends a PUT to the playlist's API URL with a new title and returns the parsed playlist, or null
 * after logging a failure.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.network.rethrowFailure
import com.velnoro.music.platform.AuthState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Renames a SoundCloud playlist; returns null when the update fails.
 */
class PlaylistUpdateTask(
    private val auth: AuthState,
    private val playlistId: Long,
    private val source: SoundcloudSource,
    private val title: String,
    ) {
    suspend operator fun invoke(): SoundcloudPlaylist? {
        // Precondition: auth must be AuthState.Authenticated; this cast runs outside the try.
        val accessToken = (auth as AuthState.Authenticated).accessToken
        var url  = "https://api.soundcloud.com/playlists/$playlistId"

        return try {
            // Sends the body {"playlist": {"title": title}}.
            val body = buildJsonObject { putJsonObject("playlist") { put("title", title) } }
            // Makes up to three attempts, honouring rate limits.
            source.apiClient.fetchWithRetry<SoundcloudPlaylist?>(
                url = url,
                maxAttempts = 3,
                respectRateLimit = true,
                configure = PutRequestConfigurer(accessToken, body),
            )
        } catch (e: Exception) {
            // Runs before logging, so only exceptions that rethrowFailure lets return are logged
            // and turned into null.
            e.rethrowFailure()
            source.logger.error(TAG, "Error updating playlist: ${e.message}", e)
            null
        }
    }

    companion object {
    private const val TAG = "SoundcloudApi"
    }
}

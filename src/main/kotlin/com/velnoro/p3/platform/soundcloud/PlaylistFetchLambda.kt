/*
 * Wraps one SoundCloud playlist lookup by id as a callable suspend function that returns the
 * playlist, or null when it is not found.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState
import com.velnoro.network.NotFoundException

class PlaylistFetchLambda(
    private val auth: AuthState,
    private val source: SoundcloudSource,
    private val id: Long,
) : suspend () -> SoundcloudPlaylist? {
    override suspend fun invoke(): SoundcloudPlaylist? {
        // Auth must be Authenticated; any other state throws ClassCastException before any fetch
        // starts.
        val token = (auth as AuthState.Authenticated).accessToken
        return try {
            source.fetchPlaylist(id, token)
        } catch (e: NotFoundException) {
            // A failed lookup yields no playlist
            null
        }
    }
}

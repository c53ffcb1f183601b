/*
 * Reads a playlist's track ids, passes them through transform, and writes the result back only
 * when it differs from the fetched list.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState

class SyncPlaylistAgain(
    private val authState: AuthState,
    private val source: SoundcloudSource,
    private val playlistId: Long,
    private val transform: (List<Long>) -> List<Long>
) {
    suspend fun start(): SoundcloudPlaylist {
        // The cast throws ClassCastException unless authState is Authenticated.
        val token = (authState as AuthState.Authenticated).accessToken
        val playlist = source.fetchPlaylist(playlistId, token)
        val currentTrackIds = playlist.tracks.map { it.id }
        val desiredTrackIds = transform(currentTrackIds)

        // List equality depends on order, so [1,2] reordered to [2,1] triggers an update, while an
        // unchanged list skips the network call.
        return if (desiredTrackIds == currentTrackIds) {
            playlist
        } else {
            source.updatePlaylist(playlistId, desiredTrackIds, token)
                ?: error("SoundCloud did not update playlist $playlistId")
        }
    }
}

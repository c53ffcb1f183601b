/*
 * Fetches a playlist and applies transform to its track id list, then calls updatePlaylist only
 * when the new list is not equal to the current one.
 */
package com.velnoro.p3.platform.soundcloud

import com.velnoro.music.platform.AuthState

class SyncPlaylistOnce(
    private val authState: AuthState,
    private val source: SoundcloudSource,
    private val playlistId: Long,
    private val transform: (List<Long>) -> List<Long>
) {
    suspend fun start(): SoundcloudPlaylist {
        val token = (authState as AuthState.Authenticated).accessToken
        val playlist = source.fetchPlaylist(playlistId, token)
        val currentTrackIds = playlist.tracks.map { it.id }
        val desiredTrackIds = transform(currentTrackIds)

        return if (desiredTrackIds == currentTrackIds) {
            playlist
        } else {
            // A null result from updatePlaylist becomes an IllegalStateException that names the
            // playlist id.
            source.updatePlaylist(playlistId, desiredTrackIds, token)
                ?: error("SoundCloud did not update playlist $playlistId")
        }
    }
}

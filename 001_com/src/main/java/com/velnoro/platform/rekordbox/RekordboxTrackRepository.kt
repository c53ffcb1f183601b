package com.velnoro.platform.rekordbox

/**
 * Stored Rekordbox tracks; every operation suspends.
 */
interface RekordboxTrackRepository {
    suspend fun listTracks(): List<RekordboxBackup>
    /**
     * Null means no stored track has this absolute path.
     */
    suspend fun findTrackByPath(absolutePath: String): RekordboxBackup?
    suspend fun saveTrack(track: RekordboxBackup)
    suspend fun isTrackInPlaylist(track: RekordboxBackup, playlistName: String): Boolean
}

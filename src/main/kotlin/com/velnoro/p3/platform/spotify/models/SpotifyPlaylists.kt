/*
 * Compares a playlist's reported track total with an expected count, treating an absent total as a
 * match.
 */
package com.velnoro.p3.platform.spotify.models

// Helpers for checking playlist snapshot data against expected track counts.
object SpotifyPlaylists {
fun matchesTrackTotal(playlist: SpotifyPlaylist, expectedTotal: Int): Boolean {
    val total = playlist.tracks?.total ?: return true
    return expectedTotal == total
}

fun getSnapshotIdForTotal(playlist: SpotifyPlaylist, expectedTotal: Int): String? {
    val total = playlist.tracks?.total
    // E.g. total 40 with expected 41 gives null; with no tracks object, only the snapshot id
    // decides the result.
    if (total != null && expectedTotal != total) return null
    val snapshotId = playlist.snapshotId
    return if (snapshotId.isNullOrBlank()) null else snapshotId
}
}

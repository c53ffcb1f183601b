/*
 * Serializable suggestion results; every list defaults to empty, so categories missing from the
 * JSON decode as empty lists.
 */
package com.velnoro.p3.platform.applemusic.models

import kotlinx.serialization.Serializable

@Serializable
data class AppleMusicSuggestions(
    val terms: List<String> = emptyList(),
    val songs: List<AppleMusicSong> = emptyList(),
    val albums: List<AppleMusicAlbum> = emptyList(),
    val artists: List<AppleMusicArtist> = emptyList(),
    val playlists: List<AppleMusicPlaylist> = emptyList(),
)

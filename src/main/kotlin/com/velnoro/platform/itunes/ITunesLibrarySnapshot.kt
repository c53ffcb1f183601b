/*
 * Serializable snapshot of a library: two optional strings plus lists of tracks and playlists.
 */
package com.velnoro.platform.itunes

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when any field is absent.
 */
@Serializable
data class ITunesLibrarySnapshot(
    val libraryPersistentId: String? = null,
    val libraryLocation: String? = null,
    val tracks: List<ITunesTrack> = emptyList(),
    val playlists: List<ITunesPlaylist> = emptyList(),
)

/*
 * Pairs a found platform track with an integer confidence score.
 */
package com.velnoro.playlistsync.domain.combine

import com.velnoro.platform.search.FoundPlatformTrack

data class LibraryFileMatch(
    val file: FoundPlatformTrack,
    val confidence: Int
)

package com.velnoro.importer.platform.spotifycsv

/** Whether a [SpotifyCsvList] is the shared favorites list or one playlist. */
enum class SpotifyCsvListKind {
    FavoriteSongs,
    Playlist,
}

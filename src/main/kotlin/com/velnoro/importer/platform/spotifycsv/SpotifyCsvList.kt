package com.velnoro.importer.platform.spotifycsv

/**
 * One Spotify CSV "list" — favorites or a single playlist. The parser
 * groups rows by [SpotifyCsvList.idAtSource].
 *
 * - For the shared favorites list, [idAtSource] is
 *   `"spotify-csv-favorite-songs"`, [rawName] is `"Favorite Songs"` and
 *   [displayName] is `"Liked Songs"`.
 * - For a playlist, [idAtSource] is `"spotify-csv-playlist:<name>"` and
 *   [displayName] is the playlist name with whitespace trimmed.
 */
data class SpotifyCsvList(
    val idAtSource: String,
    val kind: SpotifyCsvListKind,
    val rawName: String,
    val displayName: String = rawName.trim(),
)

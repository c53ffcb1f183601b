/*
 * Finds the required Spotify CSV columns in a header row by name, ignoring surrounding whitespace
 * and a leading byte-order mark. columns returns their indexes, or null if any name is absent.
 * headerError repeats the same lookup to build an error that lists the names that were not found.
 */
package com.velnoro.importer.platform.spotifycsv

internal object SpotifyCsvHeaderResolver {
    private val requiredColumns = listOf(
        "Track name",
        "Artist name",
        "Album",
        "Playlist name",
        "Type",
        "ISRC",
        "Spotify - id",
    )

    fun columns(line: List<String>): SpotifyCsvColumns? {
        // If a header name appears twice, toMap keeps the later index; for example, two "Album"
        // cells at 2 and 5 resolve to 5.
        val lookup = line.mapIndexed { index, header -> header.trim().removePrefix("\uFEFF") to index }.toMap()
        if (requiredColumns.any { it !in lookup }) return null
        return SpotifyCsvColumns(
            trackName = lookup.getValue("Track name"),
            artistName = lookup.getValue("Artist name"),
            album = lookup.getValue("Album"),
            playlistName = lookup.getValue("Playlist name"),
            type = lookup.getValue("Type"),
            isrc = lookup.getValue("ISRC"),
            spotifyId = lookup.getValue("Spotify - id"),
        )
    }

    fun headerError(line: List<String>): SpotifyCsvHeaderError {
        val lookup = line.mapIndexed { index, header -> header.trim().removePrefix("\uFEFF") to index }.toMap()
        val missing = requiredColumns.filterNot { it in lookup }
        return SpotifyCsvHeaderError(line, missing)
    }
}

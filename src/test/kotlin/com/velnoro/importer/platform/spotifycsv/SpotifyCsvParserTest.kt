/*
 * Feeds Spotify CSV text through CsvParser and then SpotifyCsvParser.parse, and checks the
 * resulting plan or error. The first test packs one row for each outcome into a file with a
 * byte-order mark and mixed line endings. It then checks the deduplicated tracks, the lists in
 * order of first appearance, each track's memberships and one counter per kind of row. The second
 * test shows that input not recognisable as an export is a HeaderError rather than an empty plan.
 */
package com.velnoro.importer.platform.spotifycsv

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SpotifyCsvParserTest {
    private val header = "Track name,Artist name,Album,Playlist name,Type,ISRC,Spotify - id"
    private val id1 = "4uLU6hMCjMI75M1A2tKUQC"
    private val id2 = "7ouMYWpwJ422jRcDASZB7P"

    @Test
    fun `an export file is read into tracks, lists and memberships with every row classified`(@TempDir dir: File) {
        val file = File(dir, "export.csv")
        // The rows trace as follows. First come three track rows; the lowercase "playlist" type
        // still counts, and its bad ISRC is dropped. Next is a repeat of id1 in Road Trip, which
        // is still a track row but collapses a membership. After that comes one row each for
        // Album, Artist, an unknown type, a blank list name, a prefixed id and a two-field row.
        // The final blank line matches no counter.
        file.writeText(
            "\uFEFF$header\r\n" +
                "\"Never Gonna Give You Up\",Rick Astley,Whenever You Need Somebody,Favorite Songs,Favorite,gb-ayg-87-00020,$id1\r\n" +
                "\"Knights, of Cydonia\",Muse,Black Holes,Road Trip,Playlist,,$id2\r\n" +
                "Never Gonna Give You Up,Rick Astley,Whenever,Road Trip,playlist,NOT-AN-ISRC,$id1\n" +
                "Never Gonna Give You Up,Rick Astley,Whenever,Road Trip,Playlist,,$id1\n" +
                "Some Album,Someone,Some Album,Road Trip,Album,,$id2\n" +
                "Someone,Someone,,Road Trip,Artist,,$id2\n" +
                "Odd,Someone,,Road Trip,Podcast,,$id2\n" +
                "No list,Someone,,   ,Playlist,,$id2\n" +
                "Bad id,Someone,,Road Trip,Playlist,,spotify:track:$id2\n" +
                "too,short\n" +
                "\n",
        )

        val result = SpotifyCsvParser.parse(CsvParser.parseReader(openCsv(file.path)))

        val plan = assertIs<SpotifyCsvParseResult.Success>(result).plan
        assertEquals(listOf(id1, id2), plan.tracks.map { it.idAtSource })
        // The first row of a track wins; its ISRC is normalised.
        assertEquals("GBAYG8700020", plan.tracks[0].isrc)
        assertEquals("Whenever You Need Somebody", plan.tracks[0].album)
        assertEquals("Knights, of Cydonia", plan.tracks[1].title)
        // The Favorite row creates the fixed favorite-songs list, and the Playlist rows create one
        // list keyed by playlist name, in order of first appearance.
        assertEquals(
            listOf(
                SpotifyCsvList("spotify-csv-favorite-songs", SpotifyCsvListKind.FavoriteSongs, "Favorite Songs", "Liked Songs"),
                SpotifyCsvList("spotify-csv-playlist:Road Trip", SpotifyCsvListKind.Playlist, "Road Trip"),
            ),
            plan.lists,
        )
        assertEquals(
            mapOf(
                id1 to listOf("spotify-csv-favorite-songs", "spotify-csv-playlist:Road Trip"),
                id2 to listOf("spotify-csv-playlist:Road Trip"),
            ),
            plan.memberships,
        )
        val c = plan.counters
        // These are the first four data rows, including the collapsed duplicate.
        assertEquals(4, c.trackRows)
        assertEquals(1, c.duplicateMembershipsCollapsed)
        assertEquals(1, c.isrcValuesDropped)
        assertEquals(1, c.albumRowsSkipped)
        assertEquals(1, c.artistRowsSkipped)
        assertEquals(1, c.unknownTypeRowsSkipped)
        assertEquals(1, c.emptyListNameRowsSkipped)
        assertEquals(1, c.invalidTrackIdRowsRejected)
        assertEquals(1, c.malformedRowsRejected)
    }

    @Test
    fun `a file that is not a Spotify export is a header error, not an empty import`() {
        val wrongHeader = SpotifyCsvParser.parse(CsvParser.parseText("Title,Artist\nSong,Band\n"))
        assertIs<SpotifyCsvParseResult.HeaderError>(wrongHeader)

        // The header matches but no row has all seven fields, which is still a header error.
        val allRowsShort = SpotifyCsvParser.parse(CsvParser.parseText("$header\na,b\nc,d\n"))
        assertIs<SpotifyCsvParseResult.HeaderError>(allRowsShort)

        val openQuote = SpotifyCsvParser.parse(CsvParser.parseText("$header\n\"unterminated,Artist,Album,L,Playlist,,$id1\n"))
        assertIs<SpotifyCsvParseResult.HeaderError>(openQuote)
    }
}

/*
 * Runs the Spotify CSV import end to end inside a ProgramGraph. A source is created for the file,
 * SpotifyCsvImporter turns the file into a flow of SyncEvents, and TrackRepository is read back to
 * see what landed. The same source is imported three times, so each run replaces what the previous
 * run left for that source. A second test drives the command-line entry point and checks the exit
 * code and the error text.
 */
package com.velnoro.importer.platform.spotifycsv

import com.velnoro.app.runCommand
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SpotifyCsvImportTest {

    @TempDir
    lateinit var dir: File

    private val header = "Track name,Artist name,Album,Playlist name,Type,ISRC,Spotify - id"
    private val id1 = "4uLU6hMCjMI75M1A2tKUQC"
    private val id2 = "7ouMYWpwJ422jRcDASZB7P"

    @Test
    fun `an export is imported into the library and a later export without a track removes it`() = runBlocking {
        val file = File(dir, "export.csv")
        // Track id1 appears twice, once in Liked Songs and once in Road Trip, so it is one track
        // with two memberships.
        file.writeText(
            "$header\n" +
                "Never Gonna Give You Up,Rick Astley,Whenever You Need Somebody,Liked Songs,Favorite,,$id1\n" +
                "Knights of Cydonia,Muse,Black Holes,Road Trip,Playlist,,$id2\n" +
                "Never Gonna Give You Up,Rick Astley,Whenever You Need Somebody,Road Trip,Playlist,,$id1\n",
        )
        // Every HTTP request the graph makes is answered with 404, so the import has to succeed
        // from the file alone.
        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            val csv = graph.koin.get<SourceRepository>().createSpotifyCsv("Spotify export", file.path).getOrNull()!!
            val importer = graph.koin.get<SpotifyCsvImporter>()
            val tracks = graph.koin.get<TrackRepository>()

            // toList collects every event until the flow ends; the last one is the outcome.
            val events = importer.importFlow(csv, file.path).toList()

            assertIs<SyncEvent.Completed>(events.last(), events.last().toString())
            assertEquals(setOf(id1, id2), tracks.getTrackIdsAtSource(csv).map { it.first }.toSet())
            // The playlist keeps the file's row order.
            val roadTrip = tracks.getTag("spotify-csv-playlist:Road Trip", csv)!!
            // The Road Trip rows list id2 before id1, so the positions read [id2, id1].
            assertEquals(listOf(id2, id1), tracks.getPlaylistPositionsForTag(roadTrip).map { it.idAtSource })

            // This export drops id1, so the re-import removes it from the source.
            file.writeText("$header\nKnights of Cydonia,Muse,Black Holes,Road Trip,Playlist,,$id2\n")
            assertIs<SyncEvent.Completed>(importer.importFlow(csv, file.path).toList().last())
            assertEquals(listOf(id2), tracks.getTrackIdsAtSource(csv).map { it.first })

            // A file without tracks fails and removes nothing.
            file.writeText("$header\n")
            assertIs<SyncEvent.Failed.Generic>(importer.importFlow(csv, file.path).toList().last())
            assertEquals(listOf(id2), tracks.getTrackIdsAtSource(csv).map { it.first })
        }
    }

    @Test
    fun `the start's import refuses a file with a wrong header with the importer's own message`() {
        val file = File(dir, "wrong.csv").apply { writeText("Song,Who\nA,B\n") }
        val err = ByteArrayOutputStream()
        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            assertEquals(1, runCommand(graph.koin, listOf("spotify-csv-import", file.path), PrintStream(ByteArrayOutputStream()), PrintStream(err, true)))
        }
        assertContains(err.toString(), "spotify-csv-import failed: Missing Spotify CSV columns")
    }
}

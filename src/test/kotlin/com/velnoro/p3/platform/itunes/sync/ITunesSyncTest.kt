/*
 * Builds iTunes library XML exports in the temp dir and syncs them on a ProgramGraph whose network
 * answers 404 to every call. The iTunes-file source holds the path of the export, and the iTunes
 * source owns the resulting tracks and playlist tags. ITunesSyncProcessor shows the pending
 * bundles, and TagSnapshotRepository.syncEvents runs the sync itself. The test then points the
 * file source at a second export and re-syncs to check removed tracks and a renamed playlist.
 */
package com.velnoro.p3.platform.itunes.sync

import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ITunesSyncTest {

    @TempDir
    lateinit var dir: File

    /** An exported library [file] with tracks 1..[tracks] and one playlist [name] holding [items] in that order. */
    private fun library(file: String, tracks: Int, name: String, items: List<Int>) = File(dir, file).apply {
        // Each persistent ID is fifteen zeros followed by the track number, so track 3 gives
        // "0000000000000003"; only numbers 1 to 9 give the sixteen characters used in the
        // assertions. Both exports reuse the same playlist persistent ID.
        writeText(
            "<plist version=\"1.0\"><dict><key>Tracks</key><dict>" +
                (1..tracks).joinToString("") {
                    "<key>$it</key><dict><key>Track ID</key><integer>$it</integer><key>Persistent ID</key>" +
                        "<string>000000000000000$it</string><key>Name</key><string>Song $it</string>" +
                        "<key>Location</key><string>file://${dir.path}/$it.mp3</string></dict>"
                } +
                "</dict><key>Playlists</key><array><dict><key>Name</key><string>$name</string>" +
                "<key>Playlist Persistent ID</key><string>AAAAAAAAAAAAAAAA</string><key>Playlist Items</key><array>" +
                items.joinToString("") { "<dict><key>Track ID</key><integer>$it</integer></dict>" } +
                "</array></dict></array></dict></plist>",
        )
    }

    @Test
    fun `an exported library is synced into the library and a changed export removes tracks and renames lists`() = runBlocking {
        // The Warmup playlist lists the tracks in the order 3, 1, 2.
        val xml = library("Library.xml", 3, "Warmup", listOf(3, 1, 2))
        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            val sources = graph.koin.get<SourceRepository>()
            // Setting the file source's rootPath is how the sync learns where the export is.
            sources.upsert(sources.getOrCreateITunesFile().getOrNull()!!.copy(rootPath = xml.path))
            val source = sources.getOrCreateITunes().getOrNull()!!
            val tracks = graph.koin.get<TrackRepository>()

            // Each track of the list carries its own position alone.
            val list = graph.koin.get<ITunesSyncProcessor>().observeChanges(null).toList()
                .filterIsInstance<SyncUpdate.Bundle>().single { it.bundle.pendingTag.name == "Warmup" }.bundle
            // Each track's position matches its place in the playlist items: track 3 at 0, track 1
            // at 1 and track 2 at 2.
            assertEquals(
                mapOf("0000000000000003" to listOf(0), "0000000000000001" to listOf(1), "0000000000000002" to listOf(2)),
                list.pendingTracks.associate { t -> t.rootSource.idAtSource to t.playlistPositions.single().positions.map { it.position } },
            )

            val sync = graph.koin.get<TagSnapshotRepository>()
            // syncEvents runs the sync, and its last event must be Completed.
            assertIs<SyncEvent.Completed>(sync.syncEvents(source).toList().last())
            assertEquals(3, tracks.getTrackIdsAtSource(source).size)
            // The list keeps the export's order, not its titles'.
            val warmup = tracks.getTag("AAAAAAAAAAAAAAAA", source)!!
            // first() takes the flow's current list of tracks for the tag.
            assertEquals(listOf("Song 3", "Song 1", "Song 2"), tracks.getAllTracksByTag(warmup).first().map { it.trackInfo.title })

            // The loader keeps a read for 15 seconds, so the changed export is another file.
            sources.upsert(sources.getOrCreateITunesFile().getOrNull()!!.copy(rootPath = library("Library 2.xml", 2, "Opening", listOf(2, 1)).path))
            assertIs<SyncEvent.Completed>(sync.syncEvents(source).toList().last())

            // The second export holds only tracks 1 and 2 in the playlist Opening, so track 3 must
            // be removed.
            assertEquals(setOf("0000000000000001", "0000000000000002"), tracks.getTrackIdsAtSource(source).map { it.first }.toSet())
            val list2 = tracks.getTag("AAAAAAAAAAAAAAAA", source)!!
            // The persistent ID is the same, so the existing tag is renamed to Opening and no new
            // tag is made.
            assertEquals("Opening", list2.name)
            // The renamed list now holds only the two tracks that are still in the export.
            assertEquals(setOf("0000000000000001", "0000000000000002"), tracks.getTagInstancesForTag(list2).map { it.idAtSource }.toSet())
        }
    }
}

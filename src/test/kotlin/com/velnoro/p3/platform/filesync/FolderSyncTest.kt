/*
 * Runs FolderSync over a real folder under the temp dir, through a ProgramGraph whose network
 * answers 404 to every call. The files hold plain text, so only their paths and extensions matter.
 * The test collects observeSync's SyncEvent flow to its end with toList, then checks the events
 * and the tracks saved at the source. A second sync after the folder changes checks removals and
 * failure.
 */
package com.velnoro.p3.platform.filesync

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
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs

class FolderSyncTest {

    @TempDir
    lateinit var dir: File

    /**
     * Files are created under music/, while the graph keeps its data in a sibling data/ folder.
     */
    private fun touch(path: String) = File(dir, "music/$path").apply { parentFile.mkdirs(); writeText("not audio") }

    @Test
    fun `a music folder is imported into the library and a rescan drops the files that are gone`() = runBlocking {
        touch("Artist/01 Daft Punk - One More Time.mp3")
        val gone = touch("Artist/02 Two.flac")
        touch("Other/track.wav")
        touch("Other/cover.jpg")
        val root = File(dir, "music").absolutePath

        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            val source = graph.koin.get<SourceRepository>().createLocalFolder("Music", root).getOrNull()!!
            val sync = graph.koin.get<FolderSync>()
            val tracks = graph.koin.get<TrackRepository>()

            val events = sync.observeSync(source, null).toList()

            assertIs<SyncEvent.Completed>(events.last())
            val progress = events.filterIsInstance<SyncEvent.InProgress>()
            // The total is 3 because cover.jpg is not audio. The test expects progress events only
            // at counts 2 and 3 of 3.
            assertEquals(listOf(2 to 3, 3 to 3), progress.map { it.progressCount to it.totalCount })
            // A track's id at this source is its file path, so it is normalised and cut down to
            // the part under music/.
            val saved = tracks.getTrackIdsAtSource(source).map { it.first.replace('\\', '/').substringAfter("/music/") }
            assertEquals(setOf("Artist/01 Daft Punk - One More Time.mp3", "Artist/02 Two.flac", "Other/track.wav"), saved.toSet())

            // After one file is deleted, the rescan must drop its track, taking the count from 3
            // to 2.
            gone.delete()
            sync.observeSync(source, null).toList()

            assertEquals(2, tracks.getTrackIdsAtSource(source).size)
        }
    }

    @Test
    fun `a folder that is not there fails the sync and leaves the tracks as they were`() = runBlocking {
        touch("a.mp3")
        val root = File(dir, "music")
        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            val source = graph.koin.get<SourceRepository>().createLocalFolder("", root.absolutePath).getOrNull()!!
            val sync = graph.koin.get<FolderSync>()
            // This first sync imports a.mp3, giving the source one track.
            sync.observeSync(source, null).toList()
            // Renaming the folder makes the source's root path vanish before the next sync.
            root.renameTo(File(dir, "elsewhere"))

            val events = sync.observeSync(source, null).toList()

            // The failure is the only event, with no progress before it.
            val failure = assertIs<SyncEvent.Failed.Generic>(events.single())
            assertEquals("folder_unavailable", failure.errorCode)
            // The track from the earlier sync is still there, so a missing folder does not empty
            // the source.
            assertEquals(1, graph.koin.get<TrackRepository>().getTrackIdsAtSource(source).size)
        }
    }
}

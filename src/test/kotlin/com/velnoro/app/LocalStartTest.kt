/*
 * Runs the command-line program end to end with captured output. runStart reads commands line by
 * line from the given reader, and runCommand runs one command against an existing Koin graph. The
 * database location comes from the tangle.db.path system property, so a test sets it inside its
 * temp folder. Tear-down then stops the graph and clears that property, so no two tests share a
 * graph or a database.
 */
package com.velnoro.app

import com.velnoro.domain.sync.live.FileLiveSyncController
import com.velnoro.testing.ProgramGraph
import com.velnoro.testing.stopGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.concurrent.thread
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LocalStartTest {

    @TempDir
    lateinit var dir: File

    private val out = ByteArrayOutputStream()
    private val err = ByteArrayOutputStream()

    @AfterEach
    fun tearDown() {
        // The graph built by runStart is stopped so the next test builds its own.
        stopGraph()
        System.clearProperty("tangle.db.path")
    }

    private fun start(input: String) =
        runStart(emptyList(), input.reader().buffered(), PrintStream(out, true), PrintStream(err, true))

    @Test
    fun `the run goes on with the restored library after a restore, and the start makes the automatic backup`() {
        // The database goes into the temp folder, so backups are written under dir/backups.
        System.setProperty("tangle.db.path", File(dir, "tangle.db").path)
        assertEquals(0, start("playlist-create Keep\nbackup-now\n"), err.toString())
        // The backup file's path is read from the line that backup-now prints.
        val backup = out.toString().lines().first { it.startsWith("Backup written: ") }.removePrefix("Backup written: ")
        // The first run is ended and its output dropped, so the second start opens the same
        // database again and its output is read alone.
        stopGraph()
        out.reset()

        // Later is created before the restore, so the restore must drop it. After is created after
        // the restore, which shows the run carries on with the restored library.
        assertEquals(0, start("playlist-create Later\nbackup-restore $backup\nplaylists\nplaylist-create After\n"), err.toString())

        // Only the output after the restore message is checked, so the Keep printed by the first
        // run doesn't count.
        val afterRestore = out.toString().substringAfter("Restored")
        assertContains(afterRestore, "Keep")
        assertFalse("Later" in afterRestore)
        assertContains(afterRestore, "Created playlist")
        // The start writes its automatic backup in the background under a name beginning with
        // tangle_2. The check therefore polls up to 50 times, 200 ms apart, which is about ten
        // seconds.
        val automatic = { File(dir, "backups").list().orEmpty().any { it.startsWith("tangle_2") } }
        repeat(50) { if (!automatic()) Thread.sleep(200) }
        assertTrue(automatic())
    }

    @Test
    fun `folder-watch puts the folder under live sync, so files created and deleted during the run reach the library`() {
        val music = File(dir, "music").apply { mkdirs() }
        val first = File(music, "one.mp3").apply { writeText("not audio") }
        // The HTTP engine answers every request with 404, so no call leaves the test.
        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            graph.koin.get<FileLiveSyncController>().start()
            val run = { words: String -> runCommand(graph.koin, words.split(" "), PrintStream(out, true), PrintStream(err, true)) }
            // Both flags are set before folder-watch runs.
            run("flag live-sync-everywhere on")
            run("flag live-sync-files on")
            // Three seconds in, while folder-watch is still running, the thread adds two.mp3 and
            // deletes one.mp3.
            thread {
                Thread.sleep(3_000)
                File(music, "two.mp3").writeText("not audio")
                first.delete()
            }

            // folder-watch returns only after the changes made by the thread, so its output
            // already reflects them.
            assertEquals(0, run("folder-watch ${music.path} 9"), err.toString())

            // One track, not two, shows that the deletion reached the library as well as the new
            // file.
            assertContains(out.toString(), "music: 1 tracks")
            out.reset()
            // two.mp3 in the listing shows that the file left in the library is the one added
            // during the run.
            run("folder-tracks 1")
            assertContains(out.toString(), "two.mp3")
        }
    }
}

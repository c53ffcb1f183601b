/*
 * Drives the command-line entry runCommand against a full program graph backed by a
 * StandInBackend, with one device's stores under the temp dir. Each test signs in a paid account
 * and turns on the content-capture flag before running capture commands. Exit code 0 means the
 * post was kept together with the releases the server found, and 1 means none were found. Output
 * and errors go to byte buffers so their text can be checked. tearDown stops the graph before
 * closing the backend.
 */
package com.velnoro.p3.platform.capture

import com.velnoro.app.domain.capture.CapturePostStore
import com.velnoro.app.runCommand
import com.velnoro.stubs.backend.StandInBackend
import com.velnoro.stubs.backend.deviceStores
import com.velnoro.stubs.backend.signInOnDevice
import com.velnoro.stubs.backend.startProgramGraph
import com.velnoro.stubs.backend.stopProgramGraph
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals

class CaptureCommandTest {
    @TempDir
    lateinit var dir: File

    private val backend = StandInBackend()

    @AfterEach
    fun tearDown() {
        // This undoes startProgramGraph before the backend it talks to is closed.
        stopProgramGraph()
        backend.close()
    }

    @Test
    fun `capture keeps the post and the releases the server found in it, and a post with no music is refused`() {
        val koin = startProgramGraph(File(dir, "laptop"), backend, deviceStores())
        runBlocking { koin.signInOnDevice(backend, "cap@example.org", paid = true) }
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        // The flag has to be on before capture runs; this command's exit code is not checked.
        runCommand(koin, listOf("flag", "content-capture", "on"), PrintStream(out, true), PrintStream(err, true))
        val post = "Floating Points - Silhouettes, then https://kelly-lee.bandcamp.com/album/night-swim"

        // The post is split on spaces into separate arguments. If the exit code is not 0, the err
        // text is shown as the failure message.
        assertEquals(0, runCommand(koin, listOf("capture") + post.split(" "), PrintStream(out, true), PrintStream(err, true)), err.toString())
        assertContains(out.toString(), "track: [\"Floating Points\"] - Silhouettes")
        assertContains(out.toString(), "album: [\"kelly-lee\"] - night swim")

        // A post with no artist, title or link gives exit code 1 and the no_release_found error.
        assertEquals(1, runCommand(koin, listOf("capture", "just words"), PrintStream(out, true), PrintStream(err, true)))
        assertContains(err.toString(), "no_release_found")
    }

    @Test
    fun `only the captured post that found nothing counts as failed`() {
        val koin = startProgramGraph(File(dir, "laptop"), backend, deviceStores())
        runBlocking { koin.signInOnDevice(backend, "cap@example.org", paid = true) }
        val out = PrintStream(ByteArrayOutputStream(), true)
        runCommand(koin, listOf("flag", "content-capture", "on"), out, out)
        assertEquals(0, runCommand(koin, listOf("capture", "https://kelly-lee.bandcamp.com/album/night-swim"), out, out))
        assertEquals(1, runCommand(koin, listOf("capture", "just words"), out, out))

        // Of the two captures, only the one that found nothing is stored as failed, so the count
        // is exactly 1.
        assertEquals(1, runBlocking { koin.get<CapturePostStore>().observeFailedCount().first() })
    }
}

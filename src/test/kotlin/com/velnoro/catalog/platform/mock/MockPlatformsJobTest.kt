package com.velnoro.catalog.platform.mock

import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.domain.sync.syncStartCommands
import com.velnoro.p3.platform.spotify.platformsAStartCommands
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs

/** J38 with J10, J11, J18 and J19: the debug flavour's fake Spotify and SoundCloud, driven by the start's commands. */
class MockPlatformsJobTest {
    @TempDir
    lateinit var dir: File

    private val flavor = System.setProperty("tangle.desktop.flavor", "debug")

    // Only requests with a mock token are served; anything that reaches the network fails.
    private val graph by lazy { ProgramGraph(dir) { respondError(HttpStatusCode.ServiceUnavailable) } }

    @AfterEach
    fun tearDown() {
        graph.close()
        if (flavor == null) System.clearProperty("tangle.desktop.flavor") else System.setProperty("tangle.desktop.flavor", flavor)
    }

    private fun run(line: String): String {
        val words = line.split(" ")
        val out = ByteArrayOutputStream()
        (platformsAStartCommands + syncStartCommands).first { it.name == words[0] }.run(graph.koin, words.drop(1), PrintStream(out, true))
        return out.toString()
    }

    @Test
    fun `connected mock platforms are library sources whose lists sync, match across a combined list and leave no changes behind`() {
        run("mock-platforms on")
        assertContains(run("spotify-connect"), "Connected: source 1 Spotify")
        assertContains(run("soundcloud-connect"), "Connected: source 2 SoundCloud")
        assertContains(run("spotify-playlists"), "MockQaPls0000000000001\tWarm-up")
        val soundcloud = run("soundcloud-playlists")
        assertContains(soundcloud, "9200000005\tLate night")
        assertContains(soundcloud, "8 liked tracks")
        assertContains(run("platform-search soundcloud jelly"), "Laurel Halo - Jelly")

        assertContains(run("sync 1"), "Completed")
        // The sync ran through the service, which enriches a completed sync's tracks.
        assertIs<SyncEvent.Completed>(graph.koin.get<BackgroundSyncService>().sourceStates().value[1L])
        assertContains(run("sync 2"), "Completed")
        assertContains(run("mock-platforms change"), "moved “Jelly” to the top")
        assertContains(run("sync 1"), "Completed")
        assertContains(run("sync 2"), "Completed")
        assertEquals("No local changes wait for Spotify.\n", run("sync-changes 1"))
        assertEquals("No local changes wait for SoundCloud.\n", run("sync-changes 2"))

        assertContains(run("combine-link 1 MockQaPls0000000000002 2 9200000005"), "link group 1")
        assertContains(run("combine-match 1"), "Spotify\tPicked\tMockQaTrk")
    }
}

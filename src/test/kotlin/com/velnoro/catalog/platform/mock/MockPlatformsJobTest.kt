/*
 * Runs the debug flavour's mock Spotify and SoundCloud end to end through the same start commands
 * a user types, reading back what each command prints. Each test builds a ProgramGraph in its own
 * temporary directory. Its HTTP engine answers every request with 503. Commands go through `run`,
 * which looks a command up by name across four command lists and runs it against the graph's Koin.
 * Source numbers follow connect order within a test, so "sync 1" is whichever platform connected
 * first. Some tests also reach into Koin directly, to change the mock store or to hold the sync
 * service busy.
 */
package com.velnoro.catalog.platform.mock

import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.domain.sync.syncStartCommands
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.library.catalogStartCommands
import com.velnoro.p3.domain.update.shellStartCommands
import com.velnoro.p3.platform.spotify.platformsAStartCommands
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertNull

/** The debug flavour's fake Spotify and SoundCloud (mock platforms), driven by the start's connect, sync and search commands. */
class MockPlatformsJobTest {
    /**
     * JUnit supplies a fresh directory for each test, and the graph is built on it, so tests share
     * no stored library or settings.
     */
    @TempDir
    lateinit var dir: File

    /**
     * System.setProperty returns the value the property had before, or null if it had none. That
     * value is kept so tearDown can restore it. This runs at construction, before the lazy graph
     * is built, so the graph sees the debug flavour.
     */
    private val flavor = System.setProperty("tangle.desktop.flavor", "debug")

    // Only requests with a mock token are served; anything that reaches the network fails.
    private val graph by lazy { ProgramGraph(dir) { respondError(HttpStatusCode.ServiceUnavailable) } }

    @AfterEach
    fun tearDown() {
        // The graph is closed before the flavour property is put back.
        graph.close()
        // Restores the earlier flavour, or removes the property if it had none, so other tests in
        // the same JVM do not start in debug.
        if (flavor == null) System.clearProperty("tangle.desktop.flavor") else System.setProperty("tangle.desktop.flavor", flavor)
    }

    /**
     * Splits on single spaces, so an argument can never contain a space. The first word picks the
     * command and the rest become its arguments. The output includes the trailing newline, which
     * the exact assertEquals checks below rely on.
     */
    private fun run(line: String): String {
        val words = line.split(" ")
        val out = ByteArrayOutputStream()
        (platformsAStartCommands + syncStartCommands + shellStartCommands + catalogStartCommands).first { it.name == words[0] }.run(graph.koin, words.drop(1), PrintStream(out, true))
        return out.toString()
    }

    @Test
    fun `connected mock platforms are library sources whose lists sync, match across a combined list and leave no changes behind`() {
        // The mock switch is turned on before any connect, so both connects below go to the mock
        // platforms.
        run("mock-platforms on")
        // Spotify connects first and gets source 1; SoundCloud gets source 2. The syncs,
        // sync-changes calls and combine-link arguments below use these numbers.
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
        // Changes the mock platform's data. The second round of syncs then pulls that change in,
        // and sync-changes must still report nothing waiting to go out on either platform.
        assertContains(run("mock-platforms change"), "moved “Jelly” to the top")
        assertContains(run("sync 1"), "Completed")
        assertContains(run("sync 2"), "Completed")
        assertEquals("No local changes wait for Spotify.\n", run("sync-changes 1"))
        assertEquals("No local changes wait for SoundCloud.\n", run("sync-changes 2"))

        // Links the Spotify list on source 1 with the SoundCloud list on source 2 into link group
        // 1, which combine-match then reads.
        assertContains(run("combine-link 1 MockQaPls0000000000002 2 9200000005"), "link group 1")
        assertContains(run("combine-match 1"), "Spotify\tPicked\tMockQaTrk")
    }

    @Test
    fun `a list deleted on the platform leaves the library at the next sync, and live-undo brings it back`() {
        // The flag is set before any source exists. The live journal read at the end of this test
        // is needed for live-undo.
        run("flag live-sync-everywhere on")
        run("mock-platforms on")
        run("soundcloud-connect")
        // Only SoundCloud is connected here, so it is source 1.
        run("sync 1")
        // Deletes the list straight in the mock store, as if it had been removed on the platform.
        // The lambda returns the new state paired with a result, which here is Unit.
        runBlocking { graph.koin.get<MockPlatformsStore>().updateState { state, _ -> state.deletePlaylist(MockPlatform.SoundCloud, "9200000005") to Unit } }

        assertContains(run("sync 1"), "Synced 2 lists")
        // `!!` fails the test if source 1 is missing. Its source is the key for the tag lookup
        // below.
        val soundcloud = runBlocking { graph.koin.get<SourceRepository>().get(1)!!.source }
        assertNull(runBlocking { graph.koin.get<TrackRepository>().getTag("9200000005", soundcloud) })
        // Takes the one journal line for the incoming deletion; `single` fails on none or on
        // several. The text before the first tab is the entry id that live-undo expects.
        val entry = run("live-journal").lines().single { "IncomingDeleted" in it }.substringBefore('\t')
        assertContains(run("live-undo $entry"), "Reverted")
        assertContains(run("soundcloud-playlists"), "Late night")
    }

    @Test
    fun `live-undo all from a write leaves the earlier writes of the list alone`() {
        run("flag live-sync-everywhere on")
        run("flag live-sync-spotify on")
        run("mock-platforms on")
        run("spotify-connect")
        run("sync 1")
        // Each add followed by a sync leaves one journal entry. Two such rounds produce entries 1
        // and 2 for the same list.
        run("playlist-add MockQaPls0000000000003 1")
        run("sync 1")
        run("playlist-add MockQaPls0000000000003 2")
        run("sync 1")

        run("live-undo 2 all")
        val journal = run("live-journal").lines()
        assertContains(journal.single { it.startsWith("2\t") }, "reverted")
        // A journal line is the entry id, platform, list name, kind and change counts,
        // tab-separated. Entry 1 has no trailing "reverted" field, so the undo of entry 2 did not
        // touch it.
        assertEquals("1\tSpotify\tAmbient mornings\tTracks\t+1 -0 ~0", journal.single { it.startsWith("1\t") })
    }

    @Test
    fun `live-undo of a write journals nothing for its own sync, and the next write is journalled again`() {
        run("flag live-sync-everywhere on")
        run("flag live-sync-spotify on")
        run("mock-platforms on")
        run("spotify-connect")
        run("sync 1")
        run("playlist-add MockQaPls0000000000003 1")
        run("sync 1")

        assertContains(run("live-undo 1"), "Reverted")
        // The only journal line is entry 1, now marked reverted. The revert's own sync added no
        // entry.
        assertEquals("1\tSpotify\tAmbient mornings\tTracks\t+1 -0 ~0\treverted\n", run("live-journal"))
        // After the undo the list is back to the entry count it had before the add.
        assertContains(run("playlist MockQaPls0000000000003"), "7 entries")
        run("playlist-add MockQaPls0000000000003 1")
        run("sync 1")
        // The new write is journalled as entry 2 and is listed first, ahead of the reverted entry
        // 1.
        assertEquals("2\tSpotify\tAmbient mornings\tTracks\t+1 -0 ~0", run("live-journal").lines().first())
    }

    @Test
    fun `a sync of a source is refused while another sync runs`() = runBlocking {
        run("mock-platforms on")
        run("spotify-connect")
        val service = graph.koin.get<BackgroundSyncService>()
        val spotify = graph.koin.get<SourceRepository>().get(1)!!.source
        val other = CompletableDeferred<Unit>()
        // Runs on Dispatchers.Default so the block can hold the sync for Spotify while this
        // runBlocking thread goes on. The block waits on `other` and then returns a playlist id as
        // its result.
        val running = launch(Dispatchers.Default) { service.withSyncBlocked(spotify) { other.await(); "MockQaPls0000000000001" } }
        // Suspends until the service reports a running sync, so the command below is certain to
        // overlap it.
        service.isRunning().first { it }

        // The command throws instead of printing, and its message names the running sync.
        assertContains(assertFails { run("sync 1") }.message!!, "another sync is running")
        // Releasing `other` and joining lets the blocked sync finish. The next sync of the same
        // source then completes.
        other.complete(Unit)
        running.join()
        assertContains(run("sync 1"), "Completed")
    }
}

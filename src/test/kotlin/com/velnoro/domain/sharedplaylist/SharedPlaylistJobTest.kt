/*
 * Drives shared playlists between two devices that talk to one StandInBackend. `device` stops any
 * running program graph and starts a new one in a subdirectory named after the device. It then
 * turns on the shared-playlists override, starts entitlements, signs in, and waits up to 10 s for
 * the coordinator to report an account. Only one graph runs at a time, so a test sets up the
 * owner, then the guest. Calling `device` again with the owner's name reopens the owner's stored
 * state. Tests use either the coordinator API or the command line through Koin.run.
 */
package com.velnoro.domain.sharedplaylist

import com.velnoro.app.platform.features.DevOptionsFlagStore
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.api.sharedplaylist.InviteLinkParser
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.p3.platform.sharedplaylist.SharedPlaylistException
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.stubs.backend.StandInBackend
import com.velnoro.stubs.backend.deviceStores
import com.velnoro.stubs.backend.signInOnDevice
import com.velnoro.stubs.backend.startProgramGraph
import com.velnoro.stubs.backend.stopProgramGraph
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import java.io.File
import com.velnoro.app.runCommand
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SharedPlaylistJobTest {
    @TempDir
    lateinit var dir: File

    /**
     * One backend per test instance, shared by every device the test starts and closed in tearDown
     * after the last graph stops.
     */
    private val backend = StandInBackend()

    @AfterEach
    fun tearDown() {
        stopProgramGraph()
        backend.close()
    }

    /** One device signed in to [email], shared playlists turned on in its dev options; returns it once sharing is ready. */
    private suspend fun device(name: String, email: String, paid: Boolean): Pair<Koin, SharedPlaylistCoordinator> {
        // Stops the previous device's graph first, so the device started next runs alone on its
        // own directory.
        stopProgramGraph()
        val koin = startProgramGraph(File(dir, name), backend, deviceStores())
        koin.get<DevOptionsFlagStore>().setSharedPlaylistsOverride(true)
        koin.get<EntitlementManager>().start()
        koin.signInOnDevice(backend, email, paid)
        val coordinator = koin.get<SharedPlaylistCoordinator>()
        // Waits for the first non-null account id. withTimeout throws if none arrives within 10 s,
        // which fails the test.
        withTimeout(10_000) { coordinator.activeAccountId.filterNotNull().first() }
        return koin to coordinator
    }

    private suspend fun Koin.newPlaylist(id: String, name: String): Tag {
        // A playlist tag in the Tangle source with the given id and the tanglePlaylist kind. A
        // null result from createTag becomes an error that names the playlist.
        val tag = Tag(TagSource.Active(Source.Tangle(0L), id), name, TagType.Playlist, null, platformListKind = PlatformListKinds.tanglePlaylist)
        return get<TrackRepository>().createTag(tag).getOrNull() ?: error("could not create $name")
    }

    @Test
    fun `a playlist shared from one account is joined by another and lands in its library`() = runBlocking {
        val (owner, sharing) = device("owner", "dj@example.org", paid = true)
        // getOrThrow rethrows any failure from sharing, so the role and collaborative checks run
        // only on success.
        val shared = sharing.shareTag(owner.newPlaylist("warmup-0001", "Warm-up"), isCollaborative = true).getOrThrow()
        assertEquals(SharedPlaylistRole.OWNER, shared.role)
        assertTrue(shared.collaborative)
        // A URL with no code in it fails the test and shows the URL.
        val code = InviteLinkParser.extractInviteCode(shared.inviteUrl) ?: error("no invite code in ${shared.inviteUrl}")

        val (guest, joining) = device("guest", "friend@example.org", paid = false)
        assertEquals("Warm-up", joining.fetchInvitePreview(code).getOrThrow().name)
        val listId = joining.joinPlaylist(code).getOrThrow()
        // The id the guest gets back from joining equals the owner's shared playlist id.
        assertEquals(shared.playlistId, listId)
        val tags = guest.get<TrackRepository>().getAllTags().getOrNull().orEmpty()
        assertTrue(tags.any { it.name == "Warm-up" }, "joined list missing from the library: ${tags.map { it.name }}")
    }

    private fun Koin.run(vararg words: String): String {
        val out = java.io.ByteArrayOutputStream()
        val err = java.io.ByteArrayOutputStream()
        // runCommand returns an exit code, and anything other than 0 fails the test with the
        // stderr text as the message. Both PrintStreams flush automatically.
        assertEquals(0, runCommand(this, words.toList(), java.io.PrintStream(out, true), java.io.PrintStream(err, true)), err.toString())
        return out.toString()
    }

    @Test
    fun `a shared list joined by another account lands with its tracks, and the member's addition reaches the owner`() = runBlocking {
        val (owner, _) = device("owner", "ana@example.org", paid = true)
        // The WAV's file name "Artist - Title" is what the later assertions match on.
        owner.run("folder-import", wavFolder("a", "Aurora Lane - Glass Harbor").path)
        val crate = owner.newPlaylist("crate-00001", "Crate")
        owner.run("playlist-add", crate.id, trackId(owner, "Glass"))
        // Captures the run of non-space characters after "invite: " in the share output; `!!`
        // fails the test if the line is missing.
        val invite = Regex("invite: (\\S+)").find(owner.run("share-playlist", "Crate", "collaborative"))!!.groupValues[1]

        val (guest, _) = device("guest", "bo@example.org", paid = false)
        assertContains(guest.run("join-playlist", invite), "Aurora Lane - Glass Harbor")
        guest.run("folder-import", wavFolder("b", "Nia Sol - Low Tide").path)
        // The guest adds to the list using the owner's tag id.
        guest.run("playlist-add", crate.id, trackId(guest, "Low"))
        // Its output is not checked.
        guest.run("shared-playlists")

        // Reusing the owner's directory name stops the guest's graph and reopens the owner's
        // stored library. The owner's listing must then show the guest's track.
        val (again, _) = device("owner", "ana@example.org", paid = true)
        assertContains(again.run("shared-playlists"), "Nia Sol - Low Tide")
    }

    /**
     * The first line of the search output, up to its first tab, is the track id.
     */
    private fun trackId(koin: Koin, text: String) = koin.run("tracks", text).lines().first().substringBefore('\t')

    /** A folder holding one short silent WAV named "Artist - Title". */
    private fun wavFolder(name: String, track: String) = File(dir, name).apply {
        mkdirs()
        // 22050 Hz, 16-bit, mono, signed, little-endian. The 44100 zero bytes make 22050 two-byte
        // frames: one second of silence.
        val format = javax.sound.sampled.AudioFormat(22050f, 16, 1, true, false)
        javax.sound.sampled.AudioSystem.write(
            javax.sound.sampled.AudioInputStream(ByteArray(44100).inputStream(), format, 22050),
            javax.sound.sampled.AudioFileFormat.Type.WAVE, File(this, "$track.wav"),
        )
    }

    @Test
    fun `a free account cannot share a playlist`() = runBlocking {
        val (koin, sharing) = device("free", "free-dj@example.org", paid = false)
        val result = sharing.shareTag(koin.newPlaylist("my-crate-0001", "Crate"), isCollaborative = false)
        // `as?` yields null for any other exception type, and then the assertion fails.
        assertEquals("upgrade_required", (result.exceptionOrNull() as? SharedPlaylistException)?.code)
        // The refused share leaves no playlist in the backend's store.
        assertEquals(emptyList(), backend.store.sharedPlaylists.playlists.values.toList())
    }
}

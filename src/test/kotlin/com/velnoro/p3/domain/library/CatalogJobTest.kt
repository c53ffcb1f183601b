/*
 * Drives the catalog commands and the track repository end to end, on a real library database in a
 * temporary directory. Each test gets a fresh LibraryKoin in start and closes it in stop, so the
 * graph, the database and the system properties never carry over from one test to the next. Tracks
 * are saved through LibraryKoin.save and commands are run through LibraryKoin.run, whose printed
 * text is parsed back, while playlistOrder turns the output of the playlist command into track
 * ids. Some tests call the repository directly inside runBlocking to reach states that no command
 * makes, such as a platform-synced list or a track the user has hidden.
 */
package com.velnoro.p3.domain.library

import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistMove
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.djlibrary.domain.core.UserVisibilityOverride
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertTrue
import kotlin.time.Instant

class CatalogJobTest {
    /**
     * JUnit gives every test its own empty directory, which start hands to LibraryKoin as the home
     * of the database, the preferences and the music folder.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Rebuilt before each test and closed after it, so no state from one test is seen by the next.
     */
    private lateinit var library: LibraryKoin

    @BeforeEach
    fun start() {
        library = LibraryKoin(dir)
    }

    @AfterEach
    fun stop() = library.close()

    /**
     * Only the track rows of the playlist output contain a tab, and the second tab-separated
     * column is the track id, so the header lines are filtered out before parsing. For a row
     * "1\t7\t..." the result gains 7.
     */
    private fun playlistOrder(id: String): List<Long> =
        library.run("playlist $id").lines().filter { '\t' in it }.map { it.split('\t')[1].toLong() }

    @Test
    fun `tracks are stored, listed, put in a playlist in order and moved through the program's repository`() {
        val a = library.save("/music/a.mp3", "Night Drive", "Ada")
        val b = library.save("/music/b.mp3", "Low Tide", "Bo")
        val c = library.save("/music/c.mp3", "Third Record", "Cy")

        val listed = library.run("tracks")
        assertContains(listed, "$a\tAda\tNight Drive")
        assertContains(listed, "3 tracks")
        // The filter "tide" matches "Low Tide" despite the lowercase, and only that track, so the
        // whole output is one row and the count line.
        assertEquals("$b\tBo\tLow Tide\n1 tracks\n", library.run("tracks tide"))

        // The new playlist's id is read back from the confirmation text, because every later
        // command names the playlist by that id.
        val id = Regex("Created playlist (\\S+): Crate").find(library.run("playlist-create Crate"))!!.groupValues[1]
        assertContains(library.run("playlists"), "$id\tPlaylist\tTangle\tCrate")
        library.run("playlist-add $id $a $b $c")
        assertEquals(listOf(a, b, c), playlistOrder(id))
        // With a second id, c is moved before a, so a, b, c becomes c, a, b.
        library.run("playlist-move $id $c $a")
        assertEquals(listOf(c, a, b), playlistOrder(id))
        // With no second id, c goes to the end, which puts the order back to a, b, c.
        library.run("playlist-move $id $c")
        assertEquals(listOf(a, b, c), playlistOrder(id))

        // Each track saved by LibraryKoin.save carries 300 in its TrackInfo, so the three tracks
        // add up to the 900 s asserted here.
        assertContains(library.run("stats"), "3 tracks, 900 s")
        assertContains(library.run("artists"), "Ada\nBo\nCy\n")
    }

    @Test
    fun `a batch of playlist moves whose last move fails leaves the order as it was`() = runBlocking {
        val a = library.save("/music/a.mp3", "Night Drive", "Ada")
        val b = library.save("/music/b.mp3", "Low Tide", "Bo")
        val id = Regex("Created playlist (\\S+): Crate").find(library.run("playlist-create Crate"))!!.groupValues[1]
        library.run("playlist-add $id $a $b")
        // The tag and its positions come from the repository, because a PlaylistMove needs each
        // track's id at the source, which the command output does not show.
        val tag = library.tracks.getAllTags().getOrNull()!!.first { it.id == id }
        val at = library.tracks.getPlaylistPositionsForTag(tag).associate { it.trackId to it.idAtSource }
        // The second move names a neighbour that is not in the list, so the whole batch is refused.
        val moves = listOf(PlaylistMove(b, at[b]!!, 0, a, at[a]!!, 0), PlaylistMove(a, at[a]!!, 0, 99, "gone", 0))

        // The first move on its own would be valid, so the unchanged order afterwards shows that
        // the batch is applied all together or not at all.
        assertTrue(library.tracks.moveTracksInPlaylist(tag, moves).isLeft())
        assertEquals(listOf(a, b), playlistOrder(id))
    }

    @Test
    fun `a track added to TIDAL favorites takes its place in that list`() = runBlocking {
        val synced = library.save("/music/a.mp3", "Night Drive", "Ada")
        val added = library.save("/music/b.mp3", "Low Tide", "Bo")
        val tidal = library.koin.get<SourceRepository>().getOrCreateTidal().getOrNull()!!
        // The list as a TIDAL sync leaves it: a platform list without its own order, its item added on the platform.
        val warmup = Tag(TagSource.Active(tidal, "p1"), "Warmup", TagType.Playlist, null, platformListKind = PlatformListKinds.tidalFavorites)
        // The synced track carries an add time on the platform, and the list is stored through the
        // sync path, not through playlist-add.
        library.tracks.addSyncedTracksToPlaylist(listOf(TrackAddToTagRequest(synced, null, Instant.parse("2024-01-01T00:00:00Z"))), warmup)
        val id = library.tracks.getTag("p1", tidal)!!.id

        // The command accepts a list whose kind comes from the platform and reports the count and
        // the list's name.
        assertContains(library.run("playlist-add $id $added"), "Added 1 tracks to Warmup")
        // The track added locally goes after the synced one.
        assertEquals(listOf(synced, added), playlistOrder(id))
    }

    @Test
    fun `a list synced without positions lists every track after an add and refuses an unknown track`() = runBlocking {
        val synced = library.save("/music/a.mp3", "Night Drive", "Ada")
        val added = library.save("/music/b.mp3", "Low Tide", "Bo")
        val tidal = library.koin.get<SourceRepository>().getOrCreateTidal().getOrNull()!!
        val favorites = Tag(TagSource.Active(tidal, "f1"), "Favorites", TagType.Playlist, null, platformListKind = PlatformListKinds.tidalFavorites)
        // Unlike the favorites test above, the request carries no time, so the list holds no
        // position information of its own.
        library.tracks.addSyncedTracksToPlaylist(listOf(TrackAddToTagRequest(synced, null)), favorites)
        val id = library.tracks.getTag("f1", tidal)!!.id

        library.run("playlist-add $id $added")
        // Only membership is checked, because a list without positions gives no fixed order.
        assertEquals(setOf(synced, added), playlistOrder(id).toSet())
        // An unknown id makes the command throw with the id in its message, and the check that
        // follows shows that nothing was added.
        assertContains(assertFails { library.run("playlist-add $id 99") }.message!!, "No track 99")
        assertEquals(2, playlistOrder(id).size)
    }

    @Test
    fun `a track the user hides leaves the visible lists and counts until it is shown again`() = runBlocking {
        val a = library.save("/music/a.mp3", "Night Drive", "Ada")
        val b = library.save("/music/b.mp3", "Low Tide", "Bo")
        // A group with no filters, so every track that is not hidden passes.
        val all = FilterGroup(emptyList(), LogicalOperator.AND)
        val tracks = library.tracks

        // The override is keyed by the folder source's type and id and by the file path, not by
        // track id.
        tracks.setTrackUserVisibilityOverride(library.folder.type, library.folder.id, "/music/a.mp3", UserVisibilityOverride.ForceHidden)
        assertEquals(listOf(b), tracks.getAllTracks(all).getOrNull()!!.map { it.trackId })
        assertEquals(1, tracks.getTrackCount(all).getOrNull())
        // HiddenOnly returns just the hidden track, while IncludeHidden returns both tracks in
        // either order.
        assertEquals(listOf(a), tracks.getScopeTrackIds(null, TrackVisibilityScope.HiddenOnly).getOrNull())
        assertEquals(setOf(a, b), tracks.getScopeTrackIds(null, TrackVisibilityScope.IncludeHidden).getOrNull()!!.toSet())

        // Setting the override back to None makes the track count as visible again.
        tracks.setTrackUserVisibilityOverride(library.folder.type, library.folder.id, "/music/a.mp3", UserVisibilityOverride.None)
        assertEquals(setOf(a, b), tracks.getAllTracks(all).getOrNull()!!.map { it.trackId }.toSet())
    }
}

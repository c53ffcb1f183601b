/*
 * Exercises duplicate detection, merging, splitting and keeping pairs apart over a LibraryKoin
 * built in a new temporary directory for each test. start saves two tracks with close titles and
 * artists plus one unrelated track, and checks the three ids differ. Tests drive the library's
 * commands through `library.run` and check results through the track repository, the
 * SqlMergeSuggestionReviewStore and the TrackMergeScanner taken from Koin. stop closes the library
 * after each test.
 */
package com.velnoro.domain.merge

import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.djlibrary.domain.core.LocalTagFactory
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.p3.data.room.SqlMergeSuggestionReviewStore
import com.velnoro.p3.domain.library.LibraryKoin
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MergeJobTest {
    @TempDir
    lateinit var dir: File
    private lateinit var library: LibraryKoin
    /**
     * Set in start for each test; the 0 is only an initial value.
     */
    private var first = 0L
    private var copy = 0L
    private var other = 0L

    @BeforeEach
    fun start() {
        library = LibraryKoin(dir)
        first = library.save("/music/a.mp3", "Night Drive", "Ada")
        copy = library.save("/music/b.mp3", "Night Drive (Original Mix)", "Ada Lovelace")
        other = library.save("/music/c.mp3", "Low Tide", "Bo")
        // On failure the message lists the ids that were returned.
        assertEquals(3, setOf(first, copy, other).size, "saved as ${listOf(first, copy, other)}")
    }

    @AfterEach
    fun stop() = library.close()

    /**
     * These are getters, not initialised properties. An initialiser would run at construction,
     * when the lateinit `library` is not yet set, and throw. A getter resolves from the current
     * test's Koin on each access.
     */
    private val store get() = library.koin.get<SqlMergeSuggestionReviewStore>()
    private val scanner get() = library.koin.get<TrackMergeScanner>()

    private suspend fun playlist(vararg trackIds: Long): Tag {
        // createNewTag returns a list of tags. `single()` requires exactly one, and getOrNull()!!
        // fails the test if creation failed.
        val tag = library.tracks.createNewTag("Crate", listOf(LocalTagFactory.createLocalSource()), TagType.Playlist, emptyList()).getOrNull()!!.single()
        library.tracks.addTagToTracks(trackIds.map { TrackAddToTagRequest(it, null) }, tag)
        return tag
    }

    /**
     * The track ids in the playlist, in playlist order.
     */
    private suspend fun order(tag: Tag) = library.tracks.getPlaylistPositionsForTag(tag).map { it.trackId }

    /**
     * Maps a file path in the library's folder to the track id that now holds it. After a merge,
     * both paths map to the kept track.
     */
    private suspend fun trackOf(path: String) = library.tracks.findTrackIdBySource(library.folder, path)

    @Test
    fun `duplicates are found, listed, merged keeping the playlist entry, and split again`() = runBlocking {
        // The crate holds `copy`, not `first`. The merge must therefore move copy's playlist entry
        // onto the kept track.
        val crate = playlist(copy, other)
        val found = library.run("duplicates")
        assertContains(found, "1 new suggestions")
        val suggestion = store.getPendingSuggestions(10).single()
        assertEquals(setOf(first, copy), setOf(suggestion.trackIdA, suggestion.trackIdB))
        assertContains(library.run("merge-suggestions"), "${suggestion.id}\t${suggestion.trackIdA}\t${suggestion.trackIdB}")

        // Both files and the local entry that holds the playlist membership stand on the merged track.
        assertEquals("Merged into $first\tAda\tNight Drive (3 sources)\n", library.run("merge $first $copy"))
        assertNull(library.tracks.getTrackById(copy))
        assertEquals(first, trackOf("/music/b.mp3"))
        // Copy's slot in the crate now points at `first`, and the order is unchanged: [first,
        // other].
        assertEquals(listOf(first, other), order(crate))
        assertEquals(emptyList(), store.getPendingSuggestions(10))

        // Splitting brings back three separate tracks with different ids for the two files. The
        // crate keeps two entries, with `other` still second.
        assertEquals("Split track $first\n", library.run("split $first"))
        val all = library.tracks.getAllTracks(FilterGroup(emptyList(), LogicalOperator.AND)).getOrNull()!!
        assertEquals(3, all.size)
        assertNotEquals(trackOf("/music/a.mp3"), trackOf("/music/b.mp3"))
        val entries = order(crate)
        assertEquals(2, entries.size)
        assertEquals(other, entries[1])
        // The split is remembered: a new scan suggests the pair no more.
        assertEquals(0, scanner.scan().newSuggestions)
        assertEquals(emptyList(), store.getPendingSuggestions(10))
    }

    @Test
    fun `a merge into a track without an artist keeps the named artists of the others`() = runBlocking {
        // Saved with an empty artist, then used as the merge target ahead of the two named tracks.
        val unnamed = library.save("/music/d.mp3", "Night Drive", "")
        library.run("merge $unnamed $first $copy")
        val artists = library.tracks.getTrackById(unnamed)!!.trackInfo.artists.map { it.name }
        assertTrue(artists.isNotEmpty() && artists.all { it.isNotEmpty() }, "artists: $artists")
    }

    @Test
    fun `a suggestion kept apart leaves the list and a rescan does not bring it back`() = runBlocking {
        // The first scan finds only the first/copy pair; `single()` fails on any other count.
        scanner.scan()
        val id = store.getPendingSuggestions(10).single().id
        assertEquals("Kept suggestion $id apart\n", library.run("merge-dismiss $id"))
        assertNull(store.findPendingSuggestionById(id))
        assertEquals(0, scanner.scan { }.newSuggestions)
        assertEquals(emptyList(), store.getPendingSuggestions(10))
    }

    @Test
    fun `lists kept apart are forgotten by a clear`() = runBlocking {
        // Two keys added together are stored as one entry joined by "|". For example, local:$id:a
        // and local:$id:b load back as the single string local:$id:a|local:$id:b.
        val keptApart = library.koin.get<StringSetStore>()
        val id = library.folder.id
        keptApart.addKeys(listOf("local:$id:a", "local:$id:b"))
        assertEquals(setOf("local:$id:a|local:$id:b"), keptApart.loadKeys())
        keptApart.clear()
        assertEquals(emptySet(), keptApart.loadKeys())
    }

    @Test
    fun `a merge into a track outside the ids, or a split of an unmerged track, fails and changes nothing`() = runBlocking {
        // 999_999 is not among the merged ids, so the merge returns Left. Splitting a track that
        // was never merged also returns Left. All three original ids remain afterwards.
        assertTrue(library.tracks.mergeTracks(listOf(first, copy), 999_999L).isLeft())
        assertTrue(library.tracks.unmergeTrack(other).isLeft())
        assertEquals(setOf(first, copy, other), library.tracks.getAllTracks(FilterGroup(emptyList(), LogicalOperator.AND)).getOrNull()!!.map { it.trackId }.toSet())
    }
}

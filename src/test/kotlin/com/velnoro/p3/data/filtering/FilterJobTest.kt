/*
 * Runs the track filter engine against a real library in a temporary folder, built fresh with
 * three tracks for each test. Filters are reached in two ways. Text rules go through library.run,
 * which also saves, lists and reruns named filters. FilterNode trees are passed to the track
 * repository. The tests cover each operator, AND/OR/NOT nesting, large id lists, tags, playlists
 * and sources, and the errors for unknown fields and bad rules.
 */
package com.velnoro.p3.data.filtering

import com.velnoro.app.domain.filtering.ContainsFilter
import com.velnoro.app.domain.filtering.DateAfterFilter
import com.velnoro.app.domain.filtering.DateBeforeFilter
import com.velnoro.app.domain.filtering.DateEqualsFilter
import com.velnoro.app.domain.filtering.EqualsFilter
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.GreaterThanFilter
import com.velnoro.app.domain.filtering.HasAnyTagFilter
import com.velnoro.app.domain.filtering.InListFilter
import com.velnoro.app.domain.filtering.IsNullFilter
import com.velnoro.app.domain.filtering.LessThanOrEquals
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.app.domain.filtering.NotEquals
import com.velnoro.app.domain.filtering.NotFilter
import com.velnoro.app.domain.filtering.SavedFilterRepository
import com.velnoro.app.domain.filtering.SortFilter
import com.velnoro.djlibrary.domain.core.LocalTagFactory
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.p3.domain.library.LibraryKoin
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock

class FilterJobTest {
    @TempDir
    lateinit var dir: File
    private lateinit var library: LibraryKoin
    /**
     * Track ids are assigned in start; the tests compare result sets against them.
     */
    private var drive = 0L
    private var tide = 0L
    private var shift = 0L

    @BeforeEach
    fun start() {
        library = LibraryKoin(dir)
        // drive is Ada, 124 bpm, 2021, House; tide is Bo, 98 bpm, 2019, Ambient; shift is Cy, 130
        // bpm, no release date, Techno.
        drive = library.save("/music/a.mp3", "Night Drive", "Ada", bpm = 124f, released = "2021-05-01", genre = "House")
        tide = library.save("/music/b.mp3", "Low Tide", "Bo", bpm = 98f, released = "2019-01-01", genre = "Ambient")
        shift = library.save("/music/c.mp3", "Night Shift", "Cy", bpm = 130f, genre = "Techno")
    }

    @AfterEach
    fun stop() = library.close()

    /**
     * getOrNull()!! makes a failed query fail the test instead of reading as no tracks.
     */
    private fun ids(filter: FilterNode): Set<Long> =
        runBlocking { library.tracks.getAllTracks(filter).getOrNull()!!.map { it.trackId }.toSet() }

    private fun and(vararg nodes: FilterNode) = FilterGroup(nodes.toList(), LogicalOperator.AND)
    private fun or(vararg nodes: FilterNode) = FilterGroup(nodes.toList(), LogicalOperator.OR)

    @Test
    fun `a filter is saved, listed and run again through the program's filter repository`() {
        assertContains(library.run("filter-save fast bpm>=120 title~night"), "Saved filter")
        assertContains(library.run("saved-filters"), "fast\tbpm>=120 title~night")
        val found = library.run("filter-run fast")
        assertContains(found, "$drive\tAda\tNight Drive")
        assertContains(found, "$shift\tCy\tNight Shift")
        assertContains(found, "2 tracks")
        // Only tide matches: it is the one track under 100 bpm, and shift, though by Cy, has no
        // "tide" in its title.
        assertEquals("$tide\tBo\tLow Tide\n1 tracks\n", library.run("filter bpm<100 or artist=cy title~tide"))
    }

    @Test
    fun `a saved filter is edited without being renamed`() = runBlocking {
        val filters = library.koin.get<SavedFilterRepository>()
        val saved = filters.saveFilter("fast", "bpm>=120").getOrNull()!!
        // The update returns the changed filter with the same id and name.
        assertEquals(saved.copy(isDefault = true), filters.updateFilter(saved.copy(isDefault = true)).getOrNull())
        assertTrue(filters.getFilters().single { it.filterId == saved.filterId }.isDefault)
    }

    @Test
    fun `a track-id list of more than five hundred ids still selects its tracks`() = runBlocking {
        // Of these 602 ids, the 600 from one million upward match no track, so only the two real
        // ids come back.
        val wanted = listOf(drive, shift) + (1_000_000L until 1_000_600L)
        assertEquals(setOf(drive, shift), library.tracks.getAllTrackIdsForQuery(SortFilter(InListFilter("trackId", wanted))).getOrNull()?.toSet())
    }

    @Test
    fun `a track-id list in an OR group is one alternative, not a restriction`() = runBlocking {
        val filter = or(InListFilter("trackId", listOf(drive)), EqualsFilter("artist", "Bo"))
        // drive comes in through the id list and tide through the artist rule.
        assertEquals(setOf(drive, tide), library.tracks.getAllTrackIdsForQuery(SortFilter(filter)).getOrNull()?.toSet())
    }

    @Test
    fun `each operator family selects its tracks`() {
        // Text matching ignores case: NIGHT finds both Night titles, ada finds Ada, and house
        // finds House.
        assertEquals(setOf(drive, shift), ids(ContainsFilter("title", "NIGHT")))
        assertEquals(setOf(drive), ids(EqualsFilter("artist", "ada")))
        assertEquals(setOf(tide, shift), ids(NotEquals("artist", "Ada")))
        // The comparison is strict: 124 and 130 pass, 98 does not.
        assertEquals(setOf(drive, shift), ids(GreaterThanFilter("bpm", 120.0)))
        // The bound is inclusive, so 98 itself matches.
        assertEquals(setOf(tide), ids(LessThanOrEquals("bpm", 98.0)))
        assertEquals(setOf(drive, shift), ids(InListFilter("genre", listOf("house", "Techno"))))
        assertEquals(setOf(shift), ids(IsNullFilter("releaseDate")))
        // A track without a release date falls on neither side of a date.
        assertEquals(setOf(drive), ids(DateAfterFilter("releaseDate", LocalDate(2020, 1, 1))))
        assertEquals(setOf(tide), ids(DateBeforeFilter("releaseDate", LocalDate(2020, 1, 1))))
        // Added-on days are read from the stored times.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        assertEquals(setOf(drive, tide, shift), ids(DateEqualsFilter("addedOn", today)))
        assertEquals(emptySet(), ids(DateAfterFilter("addedOn", today)))
    }

    @Test
    fun `AND and OR groups nest, NOT inverts, and empty groups keep all or nothing`() {
        // The AND part keeps only shift (130 bpm, title Night Shift), and the OR adds tide by
        // artist Bo.
        assertEquals(setOf(tide, shift), ids(or(and(GreaterThanFilter("bpm", 120.0), ContainsFilter("title", "shift")), EqualsFilter("artist", "Bo"))))
        assertEquals(setOf(tide), ids(NotFilter(ContainsFilter("title", "night"))))
        // An empty AND keeps every track, and an empty OR keeps none.
        assertEquals(setOf(drive, tide, shift), ids(and()))
        assertEquals(emptySet(), ids(or()))
    }

    @Test
    fun `tag, playlist and source rules follow the tracks' lists and sources`() = runBlocking {
        // A local playlist tag named Crate; the call returns a list holding the one created tag.
        val crate = library.tracks.createNewTag("Crate", listOf(LocalTagFactory.createLocalSource()), TagType.Playlist, emptyList()).getOrNull()!!.single()
        library.tracks.addTagToTracks(listOf(TrackAddToTagRequest(drive, null), TrackAddToTagRequest(tide, null)), crate)
        assertEquals(setOf(drive, tide), ids(HasAnyTagFilter("tag", listOf(crate.associationKey))))
        // Playlist rules match the tag's name without regard to case.
        assertEquals(setOf(drive, tide), ids(EqualsFilter("playlist", "crate")))
        // Only shift is outside Crate.
        assertEquals(setOf(shift), ids(NotEquals("playlist", "Crate")))
        // All three tracks were saved under the library's folder source.
        assertEquals(setOf(drive, tide, shift), library.tracks.getAllTracksBySource(library.folder).getOrNull()!!.map { it.trackId }.toSet())
    }

    @Test
    fun `an unknown field or a bad rule is an error, not an empty list`() {
        // Left means the query failed, which differs from a Right with no tracks.
        assertTrue(runBlocking { library.tracks.getAllTracks(EqualsFilter("nope", "x")).isLeft() })
        // A rule with no operator throws with this exact message.
        assertEquals("Not a rule: bpm", runCatching { library.run("filter bpm") }.exceptionOrNull()?.message)
        assertEquals("> takes a number: bpm>fast", runCatching { library.run("filter bpm>fast") }.exceptionOrNull()?.message)
    }
}

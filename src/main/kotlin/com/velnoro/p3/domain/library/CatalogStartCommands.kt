/*
 * Defines the catalog's console start commands, each a StartCommand that receives the Koin
 * container, its argument words and an output stream. Every command fetches its repository, DAO or
 * store from Koin, runs the suspend calls under runBlocking, and prints tab-separated rows
 * followed by a count line. Repository results are unwrapped with fold, so a failure becomes an
 * exception from error(), while malformed arguments raise UsageException. The private helpers
 * below share describing and printing tracks, parsing track and playlist ids, and turning rule
 * words into a FilterNode tree for the filter commands.
 */
package com.velnoro.p3.domain.library

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.app.domain.filtering.ContainsFilter
import com.velnoro.app.domain.filtering.DateAfterFilter
import com.velnoro.app.domain.filtering.DateBeforeFilter
import com.velnoro.app.domain.filtering.DateEqualsFilter
import com.velnoro.app.domain.filtering.EqualsFilter
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.FilterNode
import com.velnoro.app.domain.filtering.GreaterThanFilter
import com.velnoro.app.domain.filtering.GreaterThanOrEqualsFilter
import com.velnoro.app.domain.filtering.LessThan
import com.velnoro.app.domain.filtering.LessThanOrEquals
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.app.domain.filtering.NotEquals
import com.velnoro.app.domain.filtering.SavedFilterRepository
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.LocalTagFactory
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.djlibrary.domain.core.TrackVisibilityScope
import com.velnoro.domain.merge.TrackMergeScanner
import com.velnoro.p3.data.room.SqlMergeSuggestionReviewStore
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.ArtistDao
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.koin.core.Koin
import java.io.PrintStream
import kotlin.time.Clock

/** The start commands of the catalog: tracks, playlists, filters, duplicates. */
val catalogStartCommands: List<StartCommand> = listOf(
    StartCommand("tracks", "tracks [text]") { koin, args, out ->
        val text = args.joinToString(" ")
        // With no words the filter is an empty AND group; otherwise the words are joined back into
        // one text, so `tracks daft punk` matches tracks whose title or artist contains "daft
        // punk".
        val filter = if (text.isEmpty()) FilterGroup(emptyList(), LogicalOperator.AND)
        else FilterGroup(listOf(ContainsFilter("title", text), ContainsFilter("artist", text)), LogicalOperator.OR)
        // The first fold lambda receives the failure and throws it through error(); the second
        // passes the track list on to printing.
        runBlocking { printTracks(koin.get<TrackRepository>().getAllTracks(filter).fold({ error(it) }, { it }), out) }
    },
    StartCommand("playlists", "playlists") { koin, _, out ->
        runBlocking {
            val tags = koin.get<TrackRepository>().getAllTags().fold({ error(it) }, { it })
            // One row per tag: id, tag type, source type and name.
            tags.forEach { out.println("${it.id}\t${it.type}\t${it.source.source.type}\t${it.name}") }
            out.println("${tags.size} lists")
        }
    },
    StartCommand("playlist-create", "playlist-create <name…>") { koin, args, out ->
        val name = args.joinToString(" ").ifBlank { throw UsageException("A name is needed.") }
        // A blank name has already stopped with UsageException, so the repository is only called
        // with a real name; the success value is a list and each created playlist is printed.
        runBlocking {
            val tags = koin.get<TrackRepository>()
                .createNewTag(name, listOf(LocalTagFactory.createLocalSource()), TagType.Playlist, emptyList())
                .fold({ error("Could not create $name") }, { it })
            tags.forEach { out.println("Created playlist ${it.id}: ${it.name}") }
        }
    },
    StartCommand("playlist", "playlist <playlistId>") { koin, args, out ->
        runBlocking {
            // findTag reads the playlist id from the first word.
            val repository = koin.get<TrackRepository>()
            val tag = findTag(repository, args)
            val items = repository.getPlaylistPositionsForTag(tag)
            // Takes only the first emission of the track flow, so the command prints a snapshot
            // and returns.
            val members = repository.getAllTracksByTag(tag).first()
            // A list without an order of its own (Liked Songs) holds its tracks, and no positions.
            if (items.isEmpty()) return@runBlocking printTracks(members, out)
            // Positions without a track id are skipped here; the result is keyed by track id,
            // which the lookups below rely on.
            val tracks = repository.getTracksByIds(items.mapNotNull { it.trackId })
            items.forEach { item ->
                val track = item.trackId?.let { tracks[it] }
                // When a position has no track id or its track is not found, the id at the source
                // is printed instead.
                out.println("${item.position}\t${item.trackId}\t${track?.let(::describe) ?: item.idAtSource}")
            }
            // The list's tracks without a position follow: a list without an order of its own has one
            // only for a track added here.
            val unplaced = members.filter { it.trackId !in tracks }
            unplaced.forEach { out.println("\t${it.trackId}\t${describe(it)}") }
            // The count joins both parts, so 10 positioned rows and 2 unplaced tracks print "12
            // entries".
            out.println("${items.size + unplaced.size} entries")
        }
    },
    StartCommand("playlist-add", "playlist-add <playlistId> <trackId>…") { koin, args, out ->
        val trackIds = trackIds(args.drop(1))
        // Track ids are the words after the playlist id, so at least one is required and a
        // non-number fails with UsageException before any lookup.
        runBlocking {
            val repository = koin.get<TrackRepository>()
            val tag = findTag(repository, args)
            // Every requested id missing from the found keys is collected; one unknown id aborts
            // the whole add, so no track is added partway.
            val unknown = trackIds - repository.getTracksByIds(trackIds).keys
            if (unknown.isNotEmpty()) error("No track ${unknown.joinToString()}; nothing added to ${tag.name}")
            // Added now: a platform list without its own order keeps an added track by the time it was added.
            val now = Clock.System.now()
            // All requests share the same timestamp, so tracks added together get the same added
            // time.
            repository.addTagToTracks(trackIds.map { TrackAddToTagRequest(it, null, now) }, tag)
                .fold({ error("Could not add to ${tag.name}") }, { out.println("Added ${trackIds.size} tracks to ${tag.name}") })
        }
    },
    StartCommand("playlist-move", "playlist-move <playlistId> <trackId> [beforeTrackId]") { koin, args, out ->
        val ids = trackIds(args.drop(1))
        // The first id is the track to move and the optional second is the track it goes before;
        // further ids are ignored.
        runBlocking {
            val repository = koin.get<TrackRepository>()
            val tag = findTag(repository, args)
            val items = repository.getPlaylistPositionsForTag(tag)
            // Both the moved track and the anchor must already hold a position in this list,
            // otherwise the command stops with an error.
            val moved = items.firstOrNull { it.trackId == ids[0] } ?: error("Track ${ids[0]} is not in ${tag.name}")
            val before = ids.getOrNull(1)?.let { id -> items.firstOrNull { it.trackId == id } ?: error("Track $id is not in ${tag.name}") }
            // moved.trackId is non-null because it matched ids[0]; with no anchor, null ids are
            // passed for the before track.
            repository.moveTrackInPlaylist(moved.trackId!!, moved.idAtSource, tag, 0, before?.trackId, before?.idAtSource, 0)
                .fold({ error("Could not move track ${ids[0]}") }, { out.println("Moved track ${ids[0]}") })
        }
    },
    StartCommand("albums", "albums") { koin, _, out ->
        runBlocking {
            // Prints album id and name per row, then the count.
            val albums = koin.get<AlbumDao>().getAllNow()
            albums.forEach { out.println("${it.albumId}\t${it.name}") }
            out.println("${albums.size} albums")
        }
    },
    StartCommand("artists", "artists") { koin, _, out ->
        runBlocking {
            // Only artist names are printed, one per line.
            val artists = koin.get<ArtistDao>().getAllNow()
            artists.forEach { out.println(it.name) }
            out.println("${artists.size} artists")
        }
    },
    StartCommand("stats", "stats") { koin, _, out ->
        runBlocking {
            val repository = koin.get<TrackRepository>()
            // Query stats cover visible tracks only, while the second line counts the local source
            // alone, so the two totals can differ.
            val stats = repository.getQueryStats(null, TrackVisibilityScope.VisibleOnly).fold({ error(it) }, { it })
            val local = repository.getStats(LocalTagFactory.createLocalSource()).fold({ error(it) }, { it })
            out.println("${stats.totalTrackCount} tracks, ${stats.totalDuration} s")
            out.println("local library: ${local.totalTracks} tracks, ${local.totalTags} lists")
        }
    },
    StartCommand("filter", "filter <field><op><value>… [or …] (ops = != ~ > >= < <=)") { koin, args, out ->
        val filter = parseRules(args)
        // Same parsing as filter-save and filter-run, so an expression accepted here can be saved
        // and rerun.
        runBlocking { printTracks(koin.get<TrackRepository>().getAllTracks(filter).fold({ error(it) }, { it }), out) }
    },
    StartCommand("filter-save", "filter-save <name> <field><op><value>…") { koin, args, out ->
        val name = args.firstOrNull() ?: throw UsageException("A name is needed.")
        // The expression is stored as the rule words joined by single spaces, which filter-run
        // later splits again.
        val expression = args.drop(1).joinToString(" ")
        // The parsed result is discarded: the call only validates, so an invalid rule throws
        // UsageException before anything is saved.
        parseRules(args.drop(1))
        runBlocking {
            koin.get<SavedFilterRepository>().saveFilter(name, expression)
                .fold({ error("Could not save $name: $it") }, { out.println("Saved filter ${it.filterId}: ${it.filterName}") })
        }
    },
    StartCommand("saved-filters", "saved-filters") { koin, _, out ->
        runBlocking {
            val filters = koin.get<SavedFilterRepository>().getFilters()
            filters.forEach { out.println("${it.filterId}\t${it.filterName}\t${it.filterExpression}") }
            out.println("${filters.size} filters")
        }
    },
    StartCommand("filter-run", "filter-run <filterId|name>") { koin, args, out ->
        val key = args.firstOrNull() ?: throw UsageException("A saved filter is needed.")
        runBlocking {
            // The key matches either a filter id or a filter name; the first filter in list order
            // that matches wins.
            val saved = koin.get<SavedFilterRepository>().getFilters().firstOrNull { it.filterId == key || it.filterName == key }
                ?: error("No saved filter $key")
            // Splitting on any whitespace and dropping empty pieces restores the word list that
            // filter-save joined.
            val filter = parseRules(saved.filterExpression.split(Regex("\\s+")).filter { it.isNotEmpty() })
            printTracks(koin.get<TrackRepository>().getAllTracks(filter).fold({ error(it) }, { it }), out)
        }
    },
    StartCommand("duplicates", "duplicates") { koin, _, out ->
        runBlocking {
            // The scan runs first, so the printed pending suggestions include any it just created.
            val result = koin.get<TrackMergeScanner>().scan()
            out.println("${result.newSuggestions} new suggestions, ${result.autoMergeable} auto-mergeable, ${result.totalPairsScanned} pairs scanned")
            printSuggestions(koin, out)
        }
    },
    StartCommand("merge-suggestions", "merge-suggestions") { koin, _, out ->
        runBlocking { printSuggestions(koin, out) }
    },
    StartCommand("merge-dismiss", "merge-dismiss <suggestionId>") { koin, args, out ->
        val id = args.firstOrNull()?.toLongOrNull() ?: throw UsageException("A suggestion id is needed.")
        runBlocking {
            val store = koin.get<SqlMergeSuggestionReviewStore>()
            // The id must belong to a pending suggestion, otherwise nothing is marked and the
            // command fails.
            store.findPendingSuggestionById(id) ?: error("No pending suggestion $id")
            // The decision time is stored in epoch milliseconds.
            store.keepSuggestionSeparate(id, Clock.System.now().toEpochMilliseconds())
            out.println("Kept suggestion $id apart")
        }
    },
    StartCommand("merge", "merge <primaryTrackId> <trackId>…") { koin, args, out ->
        val ids = trackIds(args)
        // The first id is the primary track the others merge into; a single id is refused.
        if (ids.size < 2) throw UsageException("Two tracks or more are needed.")
        runBlocking {
            val merged = koin.get<TrackRepository>().mergeTracks(ids, ids.first())
                .fold({ error("Could not merge ${ids.joinToString()}") }, { it })
            out.println("Merged into ${describe(merged)} (${merged.sources.size} sources)")
        }
    },
    StartCommand("split", "split <trackId>") { koin, args, out ->
        val id = trackIds(args).first()
        // Only the first id is used; extra ids are ignored.
        runBlocking {
            koin.get<TrackRepository>().unmergeTrack(id).fold({ error("Could not split track $id") }, { out.println("Split track $id") })
        }
    },
)

/**
 * Row format: track id, artist names joined by ", ", then title, tab separated.
 */
private fun describe(track: EntangledTrack): String =
    "${track.trackId}\t${track.trackInfo.artists.joinToString { it.name }}\t${track.trackInfo.title}"

private fun printTracks(tracks: List<EntangledTrack>, out: PrintStream) {
    tracks.forEach { out.println(describe(it)) }
    out.println("${tracks.size} tracks")
}

private suspend fun printSuggestions(koin: Koin, out: PrintStream) {
    val suggestions = koin.get<SqlMergeSuggestionReviewStore>().getPendingSuggestions(100)
    // Scores print with two decimals, e.g. 0.876 shows as 0.88.
    suggestions.forEach { out.println("${it.id}\t${it.trackIdA}\t${it.trackIdB}\t${"%.2f".format(it.score)}") }
    out.println("${suggestions.size} pending suggestions")
}

private fun trackIds(args: List<String>): List<Long> {
    // Empty input and any non-numeric word both stop with UsageException, naming the bad word in
    // the second case.
    if (args.isEmpty()) throw UsageException("A track id is needed.")
    return args.map { it.toLongOrNull() ?: throw UsageException("Not a track id: $it") }
}

private suspend fun findTag(repository: TrackRepository, args: List<String>): Tag {
    val id = args.firstOrNull() ?: throw UsageException("A playlist id is needed.")
    // All tags are loaded and matched by exact id; an unknown id fails with error().
    return repository.getAllTags().fold({ error(it) }, { it }).firstOrNull { it.id == id } ?: error("No playlist $id")
}

/**
 * Field is letters only, then an operator, then the rest as the value; two-character operators
 * come first in the alternation, so `bpm>=120` splits into bpm, >= and 120 rather than > with
 * value =120.
 */
private val RULE = Regex("^([A-Za-z]+)(!=|>=|<=|=|~|>|<)(.+)$")

/** Rules joined by AND; the word `or` between them starts another AND group, the groups joined by OR. */
internal fun parseRules(words: List<String>): FilterNode {
    // Example: `genre=house bpm>120 or artist~daft` gives groups [genre=house, bpm>120] and
    // [artist~daft].
    if (words.isEmpty()) throw UsageException("A rule is needed.")
    val groups = mutableListOf(mutableListOf<FilterNode>())
    for (word in words) {
        // The word "or" in any case opens a new group and is not itself a rule.
        if (word.equals("or", ignoreCase = true)) {
            groups += mutableListOf<FilterNode>()
            continue
        }
        val (field, op, raw) = RULE.matchEntire(word)?.destructured ?: throw UsageException("Not a rule: $word")
        groups.last() += rule(field, op, raw)
    }
    // A leading, trailing or doubled "or" leaves an empty group, which is refused here.
    if (groups.any { it.isEmpty() }) throw UsageException("A rule is needed on each side of or.")
    // A single-rule group is used as it stands instead of being wrapped in an AND group.
    val ands = groups.map { if (it.size == 1) it.single() else FilterGroup(it, LogicalOperator.AND) }
    // One group returns its node directly; several are joined by OR, so the example above becomes
    // OR(AND(genre=house, bpm>120), artist~daft).
    return if (ands.size == 1) ands.single() else FilterGroup(ands, LogicalOperator.OR)
}

private fun rule(field: String, op: String, raw: String): FilterNode {
    // A value that parses as a date is tried first, so a date value never falls through to the
    // text or number rules.
    val date = runCatching { LocalDate.parse(raw) }.getOrNull()
    // Dates accept only =, > and <; !=, ~, >= and <= with a date stop with UsageException.
    if (date != null) return when (op) {
        "=" -> DateEqualsFilter(field, date)
        ">" -> DateAfterFilter(field, date)
        "<" -> DateBeforeFilter(field, date)
        else -> throw UsageException("Dates take =, > or <: $field$op$raw")
    }
    // For = and != a numeric value is compared as a Double, so `bpm=120` uses 120.0, while any
    // other value stays text.
    val number = raw.toDoubleOrNull()
    return when (op) {
        "~" -> ContainsFilter(field, raw)
        "=" -> EqualsFilter(field, number ?: raw)
        "!=" -> NotEquals(field, number ?: raw)
        else -> {
            // The ordering operators need a number; a text value stops here with UsageException.
            number ?: throw UsageException("$op takes a number: $field$op$raw")
            when (op) {
                ">" -> GreaterThanFilter(field, number)
                ">=" -> GreaterThanOrEqualsFilter(field, number)
                "<" -> LessThan(field, number)
                else -> LessThanOrEquals(field, number)
            }
        }
    }
}

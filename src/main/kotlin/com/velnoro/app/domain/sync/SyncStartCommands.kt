/*
 * Turns command-line arguments into playlist-sync actions: each entry checks its arguments, gets
 * the services it needs from the Koin graph, runs suspend work inside runBlocking, and prints
 * plain or tab-separated lines to out. The private helpers at the end of the file do the shared
 * argument checks. sourceOf reads a numeric source id from the first argument, listIdOf makes sure
 * the list exists for that source, and typeOf matches a source type name. Bad input throws
 * UsageException; a failed sync or link throws through error().
 */
package com.velnoro.app.domain.sync

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.live.LiveSyncJournal
import com.velnoro.domain.sync.live.LiveSyncReverter
import com.velnoro.domain.sync.review.IgnoredSyncChange
import com.velnoro.domain.sync.review.SyncChangeKey
import com.velnoro.domain.sync.review.SyncChangeKind
import com.velnoro.domain.sync.review.SyncChangeSide
import com.velnoro.domain.sync.review.SyncReviewCoordinator
import com.velnoro.p3.domain.sync.TagSnapshotRepository
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.playlistsync.domain.combine.PendingMatchMaterializer
import com.velnoro.playlistsync.domain.combine.PendingMatchRepository
import com.velnoro.playlistsync.domain.combine.TrackMatchCombiner
import com.velnoro.playlistsync.domain.combine.summarize
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin

/**
 * The start commands of the playlist sync with connected sources: sync a source once, list the
 * lists whose library changes wait for the next sync, revert one change, read and undo the live-sync
 * journal, hold (ignore) a change and accept it again, match a combined list's tracks across its
 * sources, and check revoked grants. Each runs through the classes the Koin graph holds.
 */
val syncStartCommands: List<StartCommand> = listOf(
    StartCommand("sync", "sync <sourceId>") { koin, args, out ->
        runBlocking {
            // File sources go through syncFile, which returns a boolean; all other sources stream
            // SyncEvents.
            val source = sourceOf(koin, args)
            if (source is Source.File) {
                val service = koin.get<BackgroundSyncService>()
                val completed = service.syncFile(source, null)
                // The source's entry in sourceStates takes precedence. The boolean result is
                // printed as Completed or Failed only when that map has no entry for the source
                // id.
                out.println(service.sourceStates().value[source.id]?.let(::describe) ?: if (completed) "Completed" else "Failed")
            } else {
                // Each event is printed as it arrives and only the most recent one is kept. If
                // that last event is Failed, the command throws with the event's message, or with
                // its title when the message is null or empty.
                var last: SyncEvent? = null
                koin.get<BackgroundSyncService>().syncSource(source) { last = it; out.println(describe(it)) }
                (last as? SyncEvent.Failed)?.let { error(it.message.orEmpty().ifEmpty { it.title }) }
            }
        }
    },
    StartCommand("sync-changes", "sync-changes <sourceId>") { koin, args, out ->
        runBlocking {
            val source = sourceOf(koin, args)
            val names = koin.get<TagSnapshotRepository>().namesFor(source).toList()
            // A null flow from observeChanges leads to the "No local changes" line. toList
            // collects until the flow completes.
            val changes = koin.get<SyncReviewCoordinator>().observeChanges(source, null, names)?.toList().orEmpty()
            val tags = koin.get<TrackRepository>()
            if (changes.isEmpty()) out.println("No local changes wait for ${source.displayName}.")
            // Prints one line per change: the list id, a tab, then the local list name, left empty
            // when no tag is found.
            changes.forEach { out.println("${it.tagIdAtSource}\t${tags.getTag(it.tagIdAtSource, source)?.name.orEmpty()}") }
        }
    },
    StartCommand("sync-revert", "sync-revert <sourceId> <listId> [<Add|Remove|Move> <trackIdAtSource>]") { koin, args, out ->
        runBlocking {
            val source = sourceOf(koin, args)
            val listId = listIdOf(koin, source, args)
            val coordinator = koin.get<SyncReviewCoordinator>()
            // With fewer than four arguments the list is handled by key alone. With exactly three,
            // the kind in args[2] is never read.
            val state = if (args.size < 4) {
                coordinator.applyChangeByKey(source, listId)
            } else {
                // The kind is matched against SyncChangeKind names ignoring case, so "move" finds
                // Move.
                val kind = SyncChangeKind.entries.firstOrNull { it.name.equals(args[2], ignoreCase = true) }
                    ?: throw UsageException("The change is Add, Remove or Move.")
                // A single change is always keyed on SyncChangeSide.Tangle, with args[3] as the
                // track id.
                coordinator.applyChange(source, SyncChangeKey(listId, SyncChangeSide.Tangle, kind, args[3]))
            }
            out.println(state)
        }
    },
    StartCommand("sync-hold", "sync-hold <sourceId> <listId> [<Add|Remove|Move> <trackIdAtSource>]") { koin, args, out ->
        runBlocking {
            val source = sourceOf(koin, args)
            val listId = listIdOf(koin, source, args)
            // When no third argument is given, both kind and trackIdAtSource stay null. When a
            // kind is given without a fourth argument, only trackIdAtSource is null.
            val kind = args.getOrNull(2)?.let { name ->
                SyncChangeKind.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    ?: throw UsageException("The change is Add, Remove or Move.")
            }
            // listName is stored so that sync-held can print it later. The timestamp is the
            // wall-clock time of this call.
            val ignored = IgnoredSyncChange(
                sourceType = source.type,
                tagIdAtSource = listId,
                kind = kind,
                trackIdAtSource = args.getOrNull(3),
                listName = koin.get<TrackRepository>().getTag(listId, source)?.name,
                ignoredAtEpochMillis = System.currentTimeMillis(),
            )
            koin.get<SyncReviewCoordinator>().addIgnored(listOf(ignored))
            // This id is the value that sync-accept takes.
            out.println("Held: ${ignored.id}")
        }
    },
    StartCommand("sync-held", "sync-held <sourceType>") { koin, args, out ->
        val type = typeOf(args.getOrNull(0))
        runBlocking {
            // first() reads a single emission of the ignored list and then stops collecting.
            koin.get<SyncReviewCoordinator>().observeIgnored(type).first()
                .forEach { out.println("${it.id}\t${it.listName.orEmpty()}") }
        }
    },
    StartCommand("sync-accept", "sync-accept <heldId>...") { koin, args, out ->
        if (args.isEmpty()) throw UsageException("A held change id is needed (see sync-held).")
        // Every argument is passed as a held id. The printed count is the number of arguments, not
        // a count read back from the coordinator.
        koin.get<SyncReviewCoordinator>().removeIgnored(args)
        out.println("Accepted ${args.size}; the next sync applies them.")
    },
    StartCommand("combine-link", "combine-link <sourceId> <listId> <sourceId> <listId> [<sourceId> <listId>...]") { koin, args, out ->
        if (args.size < 4 || args.size % 2 != 0) throw UsageException("Two or more lists are needed, each as <sourceId> <listId>.")
        runBlocking {
            val tags = koin.get<TrackRepository>()
            // Each pair is resolved independently. A missing source or a missing list stops the
            // command before anything is linked.
            val lists = args.chunked(2).map { (sourceId, listId) ->
                val source = sourceOf(koin, listOf(sourceId))
                tags.getTag(listId, source) ?: throw UsageException("${source.displayName} has no list $listId.")
            }
            // The failure branch of the linkTags result throws; the success branch does nothing.
            tags.linkTags(lists).fold({ error("Could not link the lists: $it") }, { })
            // The first tag is read again because its link group id is only available after
            // linking.
            out.println("Combined list: link group ${tags.getTag(lists[0].id, lists[0].source.source)?.linkGroupId}")
        }
    },
    StartCommand("combine-match", "combine-match <linkGroupId>") { koin, args, out ->
        val groupId = args.getOrNull(0)?.toLongOrNull() ?: throw UsageException("A link group id is needed.")
        runBlocking {
            // A link group id that matches no tags is refused before any matching runs.
            if (koin.get<TrackRepository>().getTagsByLinkGroupId(groupId).isEmpty()) throw UsageException("No combined list has link group $groupId.")
            val matches = koin.get<PendingMatchRepository>()
            // The same uuid is passed to both prepareGroup and materializePending.
            val uuid = matches.getLinkGroupUuid(groupId)
            // The states are read before materializing, which forgets the matches it attaches.
            koin.get<TrackMatchCombiner>().prepareGroup(groupId, uuid)
            val states = matches.loadAll().filter { it.linkGroupId == groupId }
            koin.get<PendingMatchMaterializer>().materializePending(groupId, uuid)
            // Prints the track id, target source type, status, and found id for each match,
            // leaving the found id empty when there is none.
            states.forEach { out.println("${it.key.trackId}\t${it.targetSourceType}\t${it.status}\t${it.found?.idAtSource.orEmpty()}") }
            out.println(summarize(states, stopped = false))
        }
    },
    StartCommand("live-journal", "live-journal [limit]") { koin, args, out ->
        val limit = args.getOrNull(0)?.let { it.toIntOrNull() ?: throw UsageException("The limit is a number.") } ?: 20
        // With no argument the limit is 20. A limit that is not a number is a usage error.
        runBlocking {
            koin.get<LiveSyncJournal>().observeRecent(limit).first().forEach {
                val reverted = if (it.revertedAtMs != null) "\treverted" else ""
                // Counts are printed as, for example, "+3 -1 ~0", followed by "reverted" only when
                // a revert time is recorded.
                out.println("${it.id}\t${it.sourceType}\t${it.listName}\t${it.writeKind}\t+${it.addedCount} -${it.removedCount} ~${it.movedCount}$reverted")
            }
        }
    },
    StartCommand("live-undo", "live-undo <journalId> [all]") { koin, args, out ->
        val id = args.getOrNull(0)?.toLongOrNull() ?: throw UsageException("A journal entry id is needed.")
        runBlocking {
            val reverter = koin.get<LiveSyncReverter>()
            // Only the exact, case-sensitive word "all" selects undoAll. Any other second argument
            // falls back to a single undo.
            out.println(if (args.getOrNull(1) == "all") reverter.undoAll(id) else reverter.undo(id))
        }
    },
    StartCommand("reconnect-check", "reconnect-check [sourceType]") { koin, args, out ->
        runBlocking {
            val coordinator = koin.get<ReconnectCoordinator>()
            val name = args.getOrNull(0)
            // Without a type, every source is checked. With a type, typeOf checks it first, so an
            // unknown name throws before any reconnect happens.
            if (name == null) {
                coordinator.reconnectAll()
            } else {
                coordinator.reconnectIfRevoked(typeOf(name))
            }
            // The listing filter uses the same case-insensitive name match as typeOf.
            koin.get<SourceRepository>().observeAll().first()
                .filter { name == null || it.source.type.name.equals(name, ignoreCase = true) }
                .forEach { out.println("${it.source.id}\t${it.source.displayName}\t${it.status}") }
        }
    },
)

private suspend fun sourceOf(koin: Koin, args: List<String>): Source {
    // A missing first argument and a non-numeric one both produce "A source id is needed".
    val id = args.getOrNull(0)?.toLongOrNull() ?: throw UsageException("A source id is needed.")
    return koin.get<SourceRepository>().get(id)?.source ?: throw UsageException("No source has id $id.")
}

/** The list id of [args], refused when [source] has no such list. */
private suspend fun listIdOf(koin: Koin, source: Source, args: List<String>): String {
    // The lookup only validates the id; the raw argument is what gets returned.
    val listId = args.getOrNull(1) ?: throw UsageException("A list id is needed.")
    koin.get<TrackRepository>().getTag(listId, source) ?: throw UsageException("${source.displayName} has no list $listId.")
    return listId
}

private fun typeOf(name: String?): SourceType {
    // A null name is refused here, so that sync-held and reconnect-check share one error message.
    name ?: throw UsageException("A source type is needed.")
    return SourceType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
        ?: throw UsageException("Unknown source type $name.")
}

/**
 * Joins the event class name, title and message with ": ", leaving out whichever of them are null.
 */
private fun describe(event: SyncEvent): String =
    listOfNotNull(event::class.simpleName, event.title, event.message).joinToString(": ")

package com.velnoro.domain.sync.live

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.ListCreationTarget
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceHelpers
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.platformlist.PlatformListCatalog
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.PlaylistItemChange
import com.velnoro.app.domain.sync.PlaylistSyncer
import com.velnoro.app.domain.sync.SnapshotDiffer
import com.velnoro.app.domain.sync.SyncBackend
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

/**
 * Takes back changes recorded in the live-sync journal. A write Tangle pushed to the platform is
 * undone on the platform; a change Tangle took from the platform is undone in Tangle.
 */
class LiveSyncReverter(
    private val journal: LiveSyncJournal,
    private val syncService: BackgroundSyncService,
    private val tangle: SourceRepository,
    private val tags: TrackRepository,
    private val listener: LiveSyncState3,
    private val logger: Logger2,
    /**
     * Writes a recorded snapshot of a playlist's tracks back into the local tag when an incoming
     * change is undone.
     */
    private val tagSyncer: PlaylistSyncer,
) {
    /**
     * Undoes one journal entry. [journalId] is its id.
     */
    suspend fun undo(journalId: Long): LiveSyncState2 {
        val entry = journal.findEntry(journalId)
            ?: return LiveSyncState2.Failed("This change is no longer in the history.")
        // A non-null revertedAt means the entry was already taken back.
        if (entry.revertedAtMs != null) {
            return LiveSyncState2.Failed("This change was already undone.")
        }
        return undoChange(entry)
    }

    /**
     * Undoes the unreverted changes from [journalId] on, one list at a time. Only the first entry of
     * each list is undone directly; undoing it also marks that list's later entries reverted.
     */
    suspend fun undoAll(journalId: Long): LiveSyncState2 {
        // listUnreverted takes a creation time, so the entry's own time marks where to start.
        val since = journal.findEntry(journalId)?.createdAtMs
            ?: return LiveSyncState2.Failed("This change is no longer in the history.")
        val entries = journal.listUnreverted(since)
            // Entries whose kind is excluded from bulk undo are skipped.
            .filter { !it.writeKind.isExcludedFromBulkUndo }
        // The key pairs source and platform list id, so lists with the same platform id on two
        // sources are undone separately.
        val history = entries.groupBy { it.sourceId to it.tagIdAtSource }
        val errors = buildList {
            history.values.forEach { changes ->
                when (val result = undoChange(changes.first())) {
                    is LiveSyncState2.Failed ->
                        add("${changes.first().listName}: ${result.message}")
                    else -> Unit
                }
            }
        }
        // A single failed list makes the whole result Failed, with one line per list, even if the
        // other lists were reverted.
        return if (errors.isEmpty()) LiveSyncState2.Reverted else LiveSyncState2.Failed(errors.joinToString("\n"))
    }

    private suspend fun undoChange(entry: LiveSyncJournalEntry): LiveSyncState2 {
        // The support check runs before the source lookup, so unsupported types fail even when the
        // source is still connected.
        if (!LiveSyncSupportRegistry.forType(entry.sourceType).revertible) {
            return LiveSyncState2.Failed("${entry.sourceType.label()} can’t take changes back.")
        }
        val source = (tangle.get(entry.sourceId)?.source)
            ?: return LiveSyncState2.Failed("${entry.sourceType.label()} is no longer connected.")

        // The later unreverted entries of the same list are marked reverted together with this one.
        val tangleIds = journal.listUnreverted(entry.createdAtMs).filter {
            it.sourceId == entry.sourceId && it.tagIdAtSource == entry.tagIdAtSource
        }.map { it.id } + entry.id

        // A change Tangle took is undone in Tangle, not on the platform.
        if (entry.writeKind == LiveSyncWriteKind.IncomingTracks ||
            entry.writeKind == LiveSyncWriteKind.IncomingRenamed
        ) {
            return restoreTracks(entry, source, tangleIds)
        }

        // Exceptions raised while undoing, including LiveSyncException, become a Failed result
        // carrying their message.
        val outcome = try {
            syncService.withSyncBlocked(source) {
                undoOnPlatform(this, source, entry)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a failed undo.
            if (e is CancellationException) throw e
            logger.errorWithThrowable("LiveSyncReverter", e) { revertFailureMessage(entry) }
            return LiveSyncState2.Failed(e.message ?: "The change couldn’t be undone.")
        }

        // A null outcome from withSyncBlocked is reported as the source being busy syncing.
        when (outcome) {
            null -> return LiveSyncState2.Failed("${source.displayName} is syncing. Try again when it’s done.")
            is SyncEvent.Failed -> return LiveSyncState2.Failed(outcome.message ?: "The change couldn’t be undone.")
            else -> Unit
        }

        // Entries are marked reverted only after the platform accepted the undo. distinct() is
        // needed because entry.id is appended and may already be in the listed entries.
        tangleIds.distinct().forEach { journal.markReverted(it) }
        listener.removePending(entry.sourceId, entry.tagIdAtSource)
        return LiveSyncState2.Reverted
    }

    private suspend fun undoOnPlatform(backend: SyncBackend, source: Source, entry: LiveSyncJournalEntry): String {
        when (entry.writeKind) {
            // undoChange sends incoming kinds to restoreTracks before reaching this point; this
            // branch only guards against misrouting.
            LiveSyncWriteKind.IncomingTracks, LiveSyncWriteKind.IncomingRenamed ->
                throw IllegalStateException(
                    "Undone in Tangle, not on the platform: ${entry.writeKind}"
                )

            LiveSyncWriteKind.Tracks -> {
                val before = entry.before
                    ?: throw LiveSyncException("Tangle didn’t record the list before this change.")
                restoreSnapshot(backend, entry.tagIdAtSource, before)
            }

            LiveSyncWriteKind.Renamed -> {
                val previousName = entry.previousName
                    ?: throw LiveSyncException("Tangle didn’t record the old name.")
                val tag = tags.getTag(entry.tagIdAtSource, source)
                    ?: throw LiveSyncException("The list is no longer in Tangle.")
                backend.applyOpsForTag(tag, SyncChange.Rename(previousName))
            }

            LiveSyncWriteKind.Created -> {
                val tag = tags.getTag(entry.tagIdAtSource, source)
                    ?: throw LiveSyncException("The list is no longer in Tangle.")
                // A list Tangle created is undone by deleting it on the platform.
                backend.applyOpsForTag(tag, SyncChange.Delete(idAtSource = entry.tagIdAtSource))
            }

            LiveSyncWriteKind.Deleted,
            LiveSyncWriteKind.IncomingDeleted -> return recreateTag(backend, source, entry)
        }
        // Every kind except Deleted and IncomingDeleted keeps its platform id; recreateTag returns
        // the new id instead.
        return entry.tagIdAtSource
    }

    /**
     * Puts a change Tangle took back in the LOCAL tag: recorded tracks go back through the playlist
     * syncer, a recorded old name goes back onto the tag. Tracks the syncer couldn't put back are
     * reported rather than failing the undo.
     */
    private suspend fun restoreTracks(
        entry: LiveSyncJournalEntry,
        source: Source,
        journalIds: List<Long>,
    ): LiveSyncState2 {
        // This path only checks for a running sync; the local write is not wrapped in
        // withSyncBlocked.
        if (syncService.isSourceActive(source)) {
            return LiveSyncState2.Failed("${source.displayName} is syncing. Try again when it’s done.")
        }
        val tag = tags.getTag(entry.tagIdAtSource, source)
            ?: return LiveSyncState2.Failed("The list is no longer in Tangle.")

        // Stays 0 for a rename, so a rename undo is never Partly.
        var blockedAdds = 0
        try {
            when (entry.writeKind) {
                LiveSyncWriteKind.IncomingTracks -> {
                    val before = entry.before
                        ?: return LiveSyncState2.Failed("Tangle didn’t record the list before this change.")
                    // fullSync = true applies the whole recorded snapshot. The return value is the
                    // number of tracks that couldn't be added back.
                    blockedAdds = tagSyncer.syncPlaylist(tag, before)
                }
                LiveSyncWriteKind.IncomingRenamed -> {
                    val previousName = entry.previousName
                        ?: return LiveSyncState2.Failed("Tangle didn’t record the old name.")
                    revertTagRename(tag, previousName)
                }
                else -> throw IllegalStateException(
                    "Not a change Tangle took: ${entry.writeKind}"
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.errorWithThrowable("LiveSyncReverter", e) { undoFailureMessage(entry) }
            return LiveSyncState2.Failed(e.message ?: "The change couldn’t be undone.")
        }

        journalIds.distinct().forEach { journal.markReverted(it) }
        listener.removePending(entry.sourceId, entry.tagIdAtSource)
        // For example, 1 gives "1 track is" and 3 gives "3 tracks are".
        return if (blockedAdds > 0) {
            val tracks = if (blockedAdds == 1) "1 track is" else "$blockedAdds tracks are"
            LiveSyncState2.Partly(
                "$tracks no longer in Tangle and couldn’t go back in “${tag.name}”."
            )
        } else {
            LiveSyncState2.Reverted
        }
    }

    /**
     * Renames the tag back in Tangle only; its stored name and its source, marked as a pending
     * rename, change together.
     */
    private suspend fun revertTagRename(tag: Tag, previousName: String) {
        // An unchanged name is left alone, so no pending rename is recorded for it.
        if (tag.name == previousName) return
        tags.updateTag(
            tag.copy(
                name = previousName,
                source = TagSource.PendingRename(
                    source = tag.source.source,
                    id = tag.source.id,
                    newName = previousName,
                    previousName = SourceHelpers.displayName(tag),
                    metadata = tag.source.metadata,
                ),
            )
        )
    }

    /**
     * Finds the platform's current copy of one list in the backend's updates, collecting until a
     * success arrives.
     */
    private suspend fun SyncBackend.findPlatformList(tagId: String): PlatformSnapshotBundle? {
        var match: PlatformSnapshotBundle? = null
        // first() stops collecting at the first Success. A Bundle seen earlier wins over the
        // bundles in that Success. Error and Unauthorized end the collection with an exception.
        observeChanges(setOf(tagId)).first { event ->
            when (event) {
                is SyncUpdate.Bundle -> {
                    if (event.bundle.snapshot.tagIdAtSource == tagId) match = event.bundle
                    false
                }
                is SyncUpdate.Success -> {
                    match = match ?: event.bundles.firstOrNull { it.snapshot.tagIdAtSource == tagId }
                    true
                }
                is SyncUpdate.Error -> throw LiveSyncException(event.message)
                is SyncUpdate.Unauthorized -> throw LiveSyncException(event.message)
                is SyncUpdate.Tracks, is SyncUpdate.Progress -> false
            }
        }
        return match
    }

    /**
     * Re-applies the captured pre-change track list as adds, removes and moves against the list as it
     * is now, leaving out whatever the list's capabilities don't allow.
     */
    private suspend fun restoreSnapshot(backend: SyncBackend, tagId: String, before: TagSnapshot) {
        val bundle = backend.findPlatformList(tagId)
            ?: throw LiveSyncException("The list is no longer on the platform.")
        val caps = bundle.pendingTag.capabilities
        // The diff runs from the platform's current snapshot to the recorded one. hasOrder decides
        // whether order changes count.
        val diff = SnapshotDiffer.diff(bundle.snapshot, before, includeMoves = caps.hasOrder)
        val changes = SyncChange.Modification(
            adds = if (caps.canAddTracks) diff.adds else emptyList(),
            removes = if (caps.canRemoveTracks) diff.removes else emptyList(),
            moves = if (caps.canReorder) diff.moves else emptyList(),
        )
        // When nothing is left to apply, the platform isn't called at all.
        if (changes.adds.isEmpty() && changes.removes.isEmpty()&& changes.moves.isEmpty()) return
        backend.applyOpsForTag(bundle.pendingTag, changes, snapshotHint = bundle.snapshot)
    }

    /**
     * Recreates a deleted list on the platform with its recorded tracks and stores the platform id it
     * got. A list the platform didn't create is deleted from Tangle again.
     */
    private suspend fun recreateTag(backend: SyncBackend, source: Source, entry: LiveSyncJournalEntry): String {
        val before = entry.before
            ?: throw LiveSyncException("Tangle didn’t record the list’s tracks.")
        val adapter = PlatformListCatalog.registryFor(source).definitions
            .firstOrNull { it.kind.value == entry.listKind && it.isCreationTarget }
            ?: throw LiveSyncException("This kind of list can’t be created again.")

        // Lists that keep an order are recreated as playlists; all other lists are recreated as
        // plain tags.
        val tagType = if (adapter.defaultCapabilities.hasOrder) TagType.Playlist else TagType.Tag
        // Anything other than a Right holding at least one tag counts as a failed creation.
        val pending = (
            tags.createNewTag(
                name = entry.listName,
                sources = listOf(source),
                type = tagType,
                creationTargets = listOf(
                    ListCreationTarget(source, adapter.kind)
                )
            ) as? Either.Right
            )?.value?.firstOrNull()
            ?: throw LiveSyncException("Tangle couldn’t create the list again.")

        // Only items with a platform id can be sent. Items without one are dropped from the
        // recreated list.
        val adds = before.items.filter { it.hasPlatformId }.map {
            PlaylistItemChange.Add(idAtSource = it.idAtSource)
        }
        val platformId = backend.applyOpsForTag(pending, SyncChange.Create(adds = adds))
            ?.takeIf { it.isNotBlank() }
        if (platformId == null) {
            // The tag created above is removed again, so a failed recreate leaves no local list
            // behind.
            tags.permanentlyDeleteTagAndDanglingTracks(pending)
            throw LiveSyncException("The platform didn’t create the list.")
        }
        // The pending tag is switched to an active source bound to the id the platform returned.
        tags.replaceTag(pending, pending.copy(source = TagSource.Active(source, platformId)))
        return platformId
    }

    private fun revertFailureMessage(entry: LiveSyncJournalEntry): String =
        "Revert of journal entry ${entry.id} failed"

    private fun undoFailureMessage(entry: LiveSyncJournalEntry): String =
        "Undo of journal entry ${entry.id} in Tangle failed"

    private companion object
}

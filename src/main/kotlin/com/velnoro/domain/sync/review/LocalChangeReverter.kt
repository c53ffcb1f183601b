/*
 * Reverses local changes shown in a sync review: either one track or position change inside a tag,
 * or a pending change to a tag itself. For a track row, undoChange compares the stored snapshot of
 * a tag with a freshly built one and keeps only the diff entries for that row's track. It passes
 * each entry to removeTrackOccurrence, restoreOccurrences or moveTrackBack, which call the track
 * repository; toOutcome turns each Either result into a ReviewState. Occurrences are counted per
 * effectiveId, so a track listed twice is addressed as occurrence 0 or 1, and findAnchor picks the
 * neighbour to insert or move before. After the repository calls, the tag is rebuilt and diffed
 * again to confirm the change is gone, while undoTagChange edits only the tag record.
 */
package com.velnoro.domain.sync.review

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackAddToTagRequest
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.sync.SnapshotDiffer
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.TagSnapshot
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.p3.logging.Logger2

/**
 * Undo helper for individual review rows.
 */
class LocalChangeReverter(
    private val tagRepository: TrackRepository,
    private val snapshotSource: TagSnapshotStore,
    private val playlistSnapshotSource: TagSnapshotBuilder,
    private val shouldDiscard: suspend (Tag) -> Boolean
) {
    /**
     * Undo one local Tangle change for a single track or playlist-position row.
     *
     * Uses targeted repository operations (remove one occurrence, restore one
     * occurrence, move one occurrence back), then re-reads the snapshot to check
     * that the change is really gone.
     */
    suspend fun undoChange(source: Source, key: SyncChangeKey): ReviewState {
        // Any other side throws IllegalArgumentException instead of returning a ReviewState, so
        // callers must check the side first.
        require(key.side == SyncChangeSide.Tangle) { "Only changes made in Tangle can be undone here" }
        // Each of these three lookups ends the undo with NothingToRevert when it yields null, so
        // nothing is touched unless the tag, its stored snapshot and a freshly built snapshot all
        // exist.
        val localTag = tagRepository.getTag(key.tagIdAtSource, source) ?: return ReviewState.NothingToRevert
        val knownState = snapshotSource.fetchSnapshot(source, key.tagIdAtSource) ?: return ReviewState.NothingToRevert
        val reviewSnapshot = playlistSnapshotSource.getTagSnapshot(key.tagIdAtSource, source)?.snapshot
            ?: return ReviewState.NothingToRevert
        val hasOrder = localTag.capabilities.hasOrder
        // Moves are diffed only for ordered tags, which is why the Move branch returns early for
        // unordered ones.
        val diff = SnapshotDiffer.diff(knownState, reviewSnapshot, includeMoves = hasOrder)

        val outcomes = when (key.kind) {
            // All added occurrences are removed, highest first: positions come from reviewSnapshot
            // once, so removing later entries first keeps an earlier removal from shifting one
            // still to come. Example: adds at occurrences 0 and 2 are undone as 2, then 0.
            SyncChangeKind.Add -> diff.adds
                .filter { it.idAtSource == key.trackIdAtSource }
                .ifEmpty { return ReviewState.NothingToRevert }
                .sortedByDescending { it.idOccurrence }
                .map { add ->
                    removeTrackOccurrence(
                        localTag = localTag,
                        snapshot = reviewSnapshot,
                        trackId = key.trackIdAtSource,
                        occurrence = add.idOccurrence,
                        hasOrder = hasOrder
                    )
                }

            SyncChangeKind.Remove -> {
                val removeCount = diff.removes.count { it.idAtSource == key.trackIdAtSource }
                if (removeCount == 0) return ReviewState.NothingToRevert
                restoreOccurrences(source, localTag, knownState, reviewSnapshot, key.trackIdAtSource, removeCount, hasOrder)
            }

            SyncChangeKind.Move -> {
                if (!hasOrder) return ReviewState.NothingToRevert
                // ifEmpty runs after map, so with no move entries no repository call is made and
                // NothingToRevert is returned.
                diff.moves
                    .filter { it.idAtSource == key.trackIdAtSource }
                    .map { move ->
                        moveTrackBack(source, localTag, knownState, reviewSnapshot, key.trackIdAtSource, move.idOccurrence)
                    }
                    .ifEmpty { return ReviewState.NothingToRevert }
            }
        }

        // map is eager, so every repository call above has already run; the first non-Reverted
        // result is returned even if other occurrences were changed.
        outcomes.firstOrNull { it != ReviewState.Reverted }?.let { return it }

        // If the rebuild yields null, the check is skipped and the undo counts as Reverted.
        val refreshedSnapshot = playlistSnapshotSource.getTagSnapshot(key.tagIdAtSource, source)?.snapshot
        if (refreshedSnapshot != null) {
            val refreshedDiff = SnapshotDiffer.diff(knownState, refreshedSnapshot, includeMoves = hasOrder)
            // The check uses only track and kind, not occurrence, so any remaining entry of the
            // same kind for this track marks the row as still changed.
            val stillChanged = when (key.kind) {
                SyncChangeKind.Add -> refreshedDiff.adds.any { it.idAtSource == key.trackIdAtSource }
                SyncChangeKind.Remove -> refreshedDiff.removes.any { it.idAtSource == key.trackIdAtSource }
                SyncChangeKind.Move -> refreshedDiff.moves.any { it.idAtSource == key.trackIdAtSource }
            }
            if (stillChanged) {
                Logger2.get().warn("LocalChangeReverter") { "Undo left the change in place: $key in ${localTag.name}" }
                return ReviewState.Unavailable("Couldn’t undo this change here. Sync to apply it, or change the list by hand.")
            }
        }

        return ReviewState.Reverted
    }

    /** Undo an outstanding local-only tag holding state. */
    suspend fun undoTagChange(source: Source, tagName: String): ReviewState {
        // The name is both the lookup key and the id given to the restored Active source.
        val tag = tagRepository.getTag(tagName, source)
            ?: return ReviewState.NothingToRevert

        return when (val tagState = tag.source) {
            is TagSource.PendingRename -> {
                val knownState = snapshotSource.fetchSnapshot(source, tagName)
                // Candidates in order: the name before the rename, the stored snapshot's name
                // (null when no snapshot exists), then the current name.
                val restoredName = StringFallbacks.firstNonBlank(
                    tagState.previousName,
                    knownState?.tagName,
                    tag.name
                )
                // Only source and name change; the pending state's metadata carries over into
                // Active.
                val reverted = tag.copy(
                    source = TagSource.Active(source, tagName, tagState.metadata),
                    name = restoredName
                )
                tagRepository.replaceTag(tag, reverted).toOutcome("Couldn't undo the change to ${tag.name}")
            }

            is TagSource.PendingDeletion -> {
                val reverted = tag.copy(
                    source = TagSource.Active(source, tagName, tagState.metadata)
                )
                tagRepository.replaceTag(tag, reverted).toOutcome("Couldn't undo the change to ${tag.name}")
            }

            is TagSource.PendingCreation -> {
                // shouldDiscard comes from the caller and decides whether the pending tag is
                // removed.
                if (shouldDiscard(tag)) {
                    tagRepository.discardPendingCreation(tag).toOutcome("Couldn't remove ${tag.name}")
                } else {
                    // The tag is read again; if it is still pending, the undo did not happen,
                    // while any other state, or no tag at all, counts as Reverted.
                    val refreshed = tagRepository.getTag(tagName, source)
                    if (refreshed?.source is TagSource.PendingCreation) {
                        ReviewState.Unavailable("Couldn't remove ${tag.name}")
                    } else {
                        ReviewState.Reverted
                    }
                }
            }

            else -> ReviewState.NothingToRevert
        }
    }

    private suspend fun removeTrackOccurrence(
        localTag: Tag,
        snapshot: TagSnapshot,
        trackId: String,
        occurrence: Int,
        hasOrder: Boolean
    ): ReviewState {
        val index = findOccurrenceIndex(snapshot, trackId, occurrence)
            ?: return ReviewState.NothingToRevert
        val item = snapshot.items[index]
        // Without a trackId neither repository call can be made, so the row is Unavailable.
        val resolvedTrackId = item.trackId
            ?: return ReviewState.Unavailable("This track is no longer in your library.")

        // Ordered tags remove exactly the entry at this item's position; unordered tags remove the
        // tag from the track without any position.
        return if (hasOrder) {
            tagRepository.removePlaylistEntryByPosition(localTag, resolvedTrackId, item.position)
                .toOutcome("Couldn't remove the track.")
        } else {
            tagRepository.removeTagFromTracks(listOf(resolvedTrackId), localTag)
                .toOutcome("Couldn't remove the track.")
        }
    }

    private suspend fun restoreOccurrences(
        source: Source,
        localTag: Tag,
        knownState: TagSnapshot,
        reviewSnapshot: TagSnapshot,
        trackId: String,
        removeCount: Int,
        hasOrder: Boolean
    ): List<ReviewState> {
        // One Unavailable is enough, since undoChange returns the first non-Reverted result.
        if (!localTag.capabilities.canAddTracks) {
            return listOf(ReviewState.Unavailable("Tracks can't be added to ${localTag.name}."))
        }

        // Restores the last removeCount known occurrences, last one first. Example: the known list
        // holds A three times and two removals were counted, so occurrences 2, then 1, are put
        // back.
        return knownState.items
            .filter { it.effectiveId == trackId }
            .takeLast(removeCount)
            .reversed()
            .map { item ->
                val trackLongId = item.trackId
                    ?: tagRepository.findTrackIdBySource(source, item.idAtSource)
                    ?: return@map ReviewState.Unavailable("This track is no longer in your library.")
                // A blank idAtSource is passed as null rather than as an empty id.
                val request = TrackAddToTagRequest(
                    trackId = trackLongId,
                    trackIdAtSource = item.idAtSource.takeIf { it.isNotBlank() },
                    addedAt = item.addedAt,
                    playlistItemIdAtSource = item.playlistItemIdAtSource
                )
                val anchor = if (hasOrder) {
                    findAnchor(knownState, item, reviewSnapshot)
                } else {
                    null
                }
                tagRepository.addTagToTracks(
                    listOf(request),
                    localTag,
                    anchor?.item?.trackId,
                    anchor?.item?.idAtSource,
                    anchor?.occurrence ?: 0
                ).toOutcome("Couldn't put the track back in ${localTag.name}")
            }
    }

    private suspend fun moveTrackBack(
        source: Source,
        localTag: Tag,
        knownState: TagSnapshot,
        reviewSnapshot: TagSnapshot,
        trackId: String,
        occurrence: Int
    ): ReviewState {
        // knownIndex points into reviewSnapshot, the current list.
        val knownIndex = findOccurrenceIndex(reviewSnapshot, trackId, occurrence)
            ?: return ReviewState.NothingToRevert
        val itemBeforeMove = reviewSnapshot.items[knownIndex]
        // The matching occurrence in knownState gives the baseline place the track returns to.
        val itemAfterMove = knownState.items
            .filter { it.effectiveId == trackId }
            .getOrNull(occurrence)
            ?: return ReviewState.NothingToRevert
        val resolvedTrackId = itemBeforeMove.trackId
            ?: tagRepository.findTrackIdBySource(source, itemBeforeMove.idAtSource)
            ?: return ReviewState.Unavailable("This track is no longer in your library.")
        // The anchor is the first later baseline neighbour still in the current list; excluding
        // knownIndex keeps the moving entry from anchoring to itself.
        val anchor = findAnchor(
            snapshot = knownState,
            item = itemAfterMove,
            targetSnapshot = reviewSnapshot,
            excludeIndex = knownIndex
        )

        return tagRepository.moveTrackInPlaylist(
            trackId = resolvedTrackId,
            trackIdAtSource = itemBeforeMove.idAtSource,
            playlistTag = localTag,
            trackIdOccurrence = occurrence,
            beforeTrackId = anchor?.item?.trackId,
            beforeTrackIdAtSource = anchor?.item?.idAtSource,
            beforeTrackIdOccurrence = anchor?.occurrence ?: 0
        ).toOutcome("Couldn't move the track back in ${localTag.name}")
    }

    /**
     * Finds the first item following [item] in [snapshot] that also appears in [targetSnapshot]
     * (skipping [excludeIndex]), together with its occurrence number there.
     */
    private fun findAnchor(
        snapshot: TagSnapshot,
        item: SnapshotItem,
        targetSnapshot: TagSnapshot,
        excludeIndex: Int? = null
    ): Anchor? {
        val itemIndex = snapshot.items.indexOf(item)
        val candidates = targetSnapshot.items.withIndex()
            .filter { (index, _) -> excludeIndex == null || index != excludeIndex }
        // Example: snapshot [A, B, C], item A, target [C, X, B]: B is checked first and found at
        // target index 2 with no earlier B, giving Anchor(B, 0).
        return snapshot.items.drop(itemIndex + 1)
            .firstNotNullOfOrNull { nextItem ->
                candidates.firstOrNull { it.value.effectiveId == nextItem.effectiveId }
                    ?.let { candidate ->
                        Anchor(
                            item = candidate.value,
                            occurrence = targetSnapshot.countSameIdBefore(candidate.index)
                        )
                    }
            }
    }

    /**
     * Zero-based: [A, B, A] with id A and occurrence 1 gives index 2; returns null when there are
     * fewer occurrences.
     */
    private fun findOccurrenceIndex(snapshot: TagSnapshot, trackId: String, occurrence: Int): Int? {
        return snapshot.items
            .withIndex()
            .filter { it.value.effectiveId == trackId }
            .getOrNull(occurrence)
            ?.index
    }

    /**
     * Turns a list index into an occurrence number; e.g. [A, B, A] at index 2 gives 1.
     */
    private fun TagSnapshot.countSameIdBefore(index: Int): Int {
        val id = items[index].effectiveId
        return items.take(index).count { it.effectiveId == id }
    }

    /**
     * The Left value is only logged; the caller sees just the fixed message passed in.
     */
    private fun <L> Either<L, Unit>.toOutcome(message: String): ReviewState {
        return when (this) {
            is Either.Right -> ReviewState.Reverted
            is Either.Left -> {
                Logger2.get().warn("LocalChangeReverter") { "$message: ${this.value}" }
                ReviewState.Unavailable(message)
            }
        }
    }

    /**
     * Carries the occurrence number along with the item, because ids alone can repeat within a
     * list.
     */
    private data class Anchor(
        val item: SnapshotItem,
        val occurrence: Int
    )

    private companion object
}

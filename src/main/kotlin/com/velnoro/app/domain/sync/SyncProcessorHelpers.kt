/*
 * Reconciles per-list track snapshots during sync, working from a stored base, the platform's
 * current list and the local list. mergeSnapshots and planMerge choose a branch by which of the
 * three snapshots exist, diff each side against the base, and join the diffs through
 * SnapshotMerger. Before the diffs they adjust the base with clearPlatformIds and prune platform
 * removals, and afterwards they backfill track ids with applyEditsTo. The other helpers tidy a
 * snapshot before it is saved, read one list through a SyncBackend, or delete a tag together with
 * its snapshot. The object holds no state of its own, and the logger is fetched again on each use.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.sync.merge.ConflictResolution
import com.velnoro.domain.sync.review.HeldChanges
import com.velnoro.domain.sync.review.HoldReason
import com.velnoro.domain.sync.review.ListSyncContext
import com.velnoro.domain.sync.review.SyncReviewPlanner
import com.velnoro.domain.sync.review.SyncChangeKey
import com.velnoro.domain.sync.review.SyncChangeKind
import com.velnoro.domain.sync.review.SyncChangeSide
import com.velnoro.p3.logging.Logger2
import kotlin.coroutines.cancellation.CancellationException

/**
 * Helpers for merging, saving and verifying tag snapshots during sync.
 */
internal object SyncProcessorHelpers {

    /**
     * Each read calls Logger2.get() again; nothing is cached in this object.
     */
    internal val logger: Logger2
        get() = Logger2.get()

    /** Merges a carried-over snapshot into a platform's current one (see [reconcileSnapshot]). */
    internal val merger = CarryoverMerger

    /**
     * Stateless. Items are matched only by effectiveId, and the current snapshot's other fields
     * are kept through copy.
     */
    internal object CarryoverMerger {
        /**
         * The current items, then the carried-over items whose effective id the current snapshot
         * doesn't hold, renumbered in that order.
         */
        fun merge(current: TagSnapshot, carryover: TagSnapshot): TagSnapshot {
            // Example: current [A, B] with carryover [B, C] gives [A, B, C] at positions 0, 1 and
            // 2. Two carried copies of an id that current lacks are both kept, because only
            // current's ids are checked.
            val currentIds = current.items.mapTo(HashSet()) { it.effectiveId }
            val carried = carryover.items.filter { it.effectiveId !in currentIds }
            return current.copy(items = (current.items + carried).mapIndexed { index, item -> item.copy(position = index) })
        }
    }

    /**
     * Runs inside trackRepository.withoutCollectionSyncCapture, and its result is whatever the
     * PendingTagSyncLambda invocation returns. listNames is passed on as the same mutable list, so
     * the lambda can add to the caller's list.
     */
    suspend fun processSourceTags(
        source: Source,
        sourceIds: Set<String>,
        tagSnapshots: Map<String, TagSnapshotBundle?>,
        combinedPlayer: SyncBackend,
        trackRepository: TrackRepository,
        snapshotStore: TagSnapshotStore,
        groupId: Long?,
        listNames: MutableList<String>,
    ): ProcessingResult = trackRepository.withoutCollectionSyncCapture {
        // Drops any list id whose bundle is null, so the lambda only receives ids that have a
        // snapshot bundle.
        val bundles = tagSnapshots.mapNotNull { (id, bundle) -> bundle?.let { id to it } }.toMap()
        PendingTagSyncLambda(sourceIds, bundles, trackRepository, source, combinedPlayer, snapshotStore, groupId, listNames)()
    }

    @Suppress("MagicNumber")
    fun lostTracksMessage(count: Int, title: String, source: Source): String {
        // Only a count of exactly 1 takes the singular form; 0 reads "0 tracks".
        val trackWord = if (count == 1) "1 track" else "$count tracks"
        return "Couldn’t add $trackWord to “$title” on ${source.displayName}. The next sync adds them."
    }

    /**
     * Items without a platform id always pass. An item with a platform id passes only while
     * matched still has an unused copy of that id. Kept items get positions renumbered from 0. For
     * example, items [x(no id), A, A] with matched [A] give [x, A] at indices 0 and 1.
     */
    fun mergeItems(
        items: List<SnapshotItem>,
        matched: List<SnapshotItem>,
    ): List<SnapshotItem> {
        // A budget of copies per idAtSource, taken from matched. Each kept item with a platform id
        // spends one, so an id absent from matched has a budget of 0 and every copy of it is
        // dropped.
        val used = matched.groupingBy { it.idAtSource }.eachCount().toMutableMap()
        return items.filter { item ->
            if (!item.hasPlatformId) return@filter true
            val remaining = used[item.idAtSource] ?: 0
            if (remaining > 0) { used[item.idAtSource] = remaining - 1; true }
            else { false }
        }.mapIndexed { index, item -> item.copy(position = index) }
    }

    /**
     * Returns the snapshot to keep: baseTag when nothing is deleted, and null once the tag and its
     * stored snapshot are gone.
     */
    suspend fun completeDeletion(
        tagName: String,
        source: Source,
        baseTag: TagSnapshot?,
        dedupe: ConflictResolution?,
        repository: TrackRepository,
        store: TagSnapshotStore,
    ): TagSnapshot? {
        // The tag may be null here, and the stored snapshot is still deleted below in that case.
        val tag = repository.getTag(tagName, source)
        // The Rekordbox Collection sync anchor is never deleted.
        if (tag?.platformListKind == PlatformListKinds.fileImportAnchor) {
            // The message is built lazily inside the lambda, only when the warning is emitted.
            logger.warn("SyncProcessorHelpers") {
                describeCleanupRefusal(source, tagName)
            }
            return baseTag
        }
        // KeepTangle leaves both the tag and the stored snapshot in place and hands the base back
        // unchanged.
        if (dedupe is ConflictResolution.KeepTangle) {
            return baseTag
        }
        // This runs only when the repository knows the tag. The snapshot deletion on the next line
        // runs in either case.
        tag?.let { repository.permanentlyDeleteTagAndDanglingTracks(it) }
        store.deleteSnapshot(source, tagName)
        return null
    }

    /**
     * Caps the copies of each platform id in snapshot at what snapshot1 or snapshot2 hold, and
     * drops repeated playlist entry ids. Items keep their original order and positions; nothing is
     * renumbered here.
     */
    fun buildRemovalSnapshot(
        snapshot: TagSnapshot,
        snapshot1: TagSnapshot,
        snapshot2: TagSnapshot?,
    ): TagSnapshot {
        // Example: snapshot1 holds A twice and snapshot2 holds A once, so A may appear twice. A
        // third A in snapshot goes to extraKeys. A null snapshot2 counts as empty.
        val cb1 = snapshot1.items.filter { it.hasPlatformId }
            .groupingBy { it.idAtSource }.eachCount()
        val cb2 = snapshot2?.items?.filter { it.hasPlatformId }
            ?.groupingBy { it.idAtSource }?.eachCount().orEmpty()
        val seenPlaylistItems = mutableSetOf<String>()
        val extraKeys = mutableListOf<String>()
        val filtered = mutableListOf<SnapshotItem>()
        // Counts copies already kept per id. Copies dropped for a repeated entry id are not
        // counted here, so they do not use up the allowance.
        val emitted = mutableMapOf<String, Int>()
        for (item in snapshot.items) {
            if (!item.hasPlatformId) { filtered.add(item); continue } // items without a platform id pass through
            val k = item.idAtSource
            // A playlist entry id seen twice marks the second copy as extra.
            val plId = item.playlistItemIdAtSource?.takeIf { it.isNotBlank() }
            // The first item to carry a given non-blank entry id registers it. Every later item
            // with the same id is flagged, even when it has a different idAtSource.
            val platformWasCorrupted = plId != null && !seenPlaylistItems.add(plId)
            // Otherwise keep at most as many copies as the larger of the two snapshots holds;
            // ids found in neither snapshot are kept.
            val allowedCopies = maxOf(cb1[k] ?: 0, cb2[k] ?: 0)
            val emittedCopies = emitted[k] ?: 0
            if (platformWasCorrupted || (allowedCopies > 0 && emittedCopies >= allowedCopies)) {
                extraKeys.add(k)
            } else {
                emitted[k] = emittedCopies + 1
                filtered.add(item)
            }
        }
        // When nothing was dropped, the same snapshot instance is returned, so callers can compare
        // by identity to see that nothing changed.
        if (extraKeys.isEmpty()) return snapshot
        logger.info("SyncProcessorHelpers") { describeExtraCopies(snapshot, extraKeys) }
        return snapshot.copy(items = filtered)
    }

    /**
     * A real item has a non-empty idAtSource that does not start with "~". Every other item is
     * dropped when a real item already carries its trackId, and kept otherwise.
     */
    internal fun stripTildeItems(snapshot: TagSnapshot): TagSnapshot {
        // Example: real item A with trackId 5, item "" with trackId 5, and "~9" with trackId 9.
        // The "" item is dropped because 5 is resolved. The "~9" item survives and later becomes
        // idAtSource "" with trackId 9.
        val resolvedIds = snapshot.items
            .filter { it.idAtSource.isNotEmpty() && !it.idAtSource.startsWith("~") }
            .mapNotNull { it.trackId }.toSet()
        val stripped = snapshot.items.filter {
            // Keep items with a real idAtSource.
            if (it.idAtSource.isNotEmpty() && !it.idAtSource.startsWith("~")) return@filter true
            // Drop the others only when their trackId is already present on a real item.
            val dominated = it.trackId != null && it.trackId in resolvedIds
            !dominated
        }
        // Second pass: turn '~<id>' items into idAtSource='' with trackId=<id>.
        if (stripped.none { it.idAtSource.startsWith("~") }) {
            return snapshot.copy(items = stripped)
        }
        val restored = stripped.map { item ->
            if (item.idAtSource.startsWith("~")) {
                // An existing trackId wins. Otherwise the text after "~" is parsed as a Long, and
                // a suffix that does not parse leaves trackId null.
                val tangleId = item.trackId
                    ?: item.idAtSource.removePrefix("~").toLongOrNull()
                item.copy(idAtSource = "", trackId = tangleId)
            } else {
                item
            }
        }
        return snapshot.copy(items = restored)
    }

    /**
     * Walks items in order and replaces each matched item with a platform copy, so the saved entry
     * carries the platform's fields. Otherwise the branches are tried in this order: keepIds is
     * checked before dropIds, so an id in both is kept, and keepAll only applies to ids in neither
     * set.
     */
    internal fun mergeMatchedItems(
        items: List<SnapshotItem>,
        platform: List<SnapshotItem>,
        keepAll: Boolean,
        keepIds: Set<String>,
        dropIds: Set<String>,
    ): List<SnapshotItem> {
        // Groups platform items into mutable per-id queues. Each match removes the head of its
        // queue, so duplicates pair up one to one in platform order.
        val available = platform.groupByTo(mutableMapOf()) { it.idAtSource }
        return items.mapNotNull { add ->
            when {
                !add.hasPlatformId -> add
                // Example: items [A, A] against platform [A] give the platform's A first. The
                // second A then falls through to keepIds, dropIds or keepAll.
                available[add.idAtSource]?.isNotEmpty() == true -> available[add.idAtSource]!!.removeAt(0)
                add.idAtSource in keepIds -> add
                add.idAtSource in dropIds -> { logger.warn("SyncProcessorHelpers") { describeAddNotTaken(add) }; null }
                keepAll -> add
                else -> { logger.warn("SyncProcessorHelpers") { describeDroppedExpected(add) }; null }
            }
        }
    }

    /**
     * Removes only tilde-prefixed entries from the removes list; adds and the other fields are
     * untouched. The same instance comes back when there is nothing to drop.
     */
    private fun pruneChanges(change: SyncChange.Modification): SyncChange.Modification {
        if (change.removes.none { it.idAtSource.startsWith("~") }) {
            return change
        }
        return change.copy(
            removes = change.removes.filter { !it.idAtSource.startsWith("~") },
        )
    }

    /**
     * Fills in a missing trackId on items whose effectiveId starts with "~", taking it from the
     * snapshot1 item with the same effectiveId. Items that already have a trackId are never
     * overwritten.
     */
    private fun applyEditsTo(
        snapshot: TagSnapshot,
        snapshot1: TagSnapshot?,
    ): TagSnapshot {
        if (snapshot1 == null) return snapshot
        // When snapshot1 holds several items with one effectiveId, associate keeps the last one's
        // trackId.
        val tangleBackfill = snapshot1.items
            .filter { it.trackId != null }
            .associate { it.effectiveId to it.trackId }
        if (tangleBackfill.isEmpty()) return snapshot
        return snapshot.copy(
            items = snapshot.items.map { item ->
                if (item.trackId != null || !item.effectiveId.startsWith("~")) item
                else tangleBackfill[item.effectiveId]?.let { item.copy(trackId = it) } ?: item
            },
        )
    }

    /**
     * Clears the platform id of [snapshot] items whose track appears in [snapshot1]
     * without a platform id, unless [snapshot1] already pairs that platform id with
     * the same track. Returns [snapshot] unchanged when [snapshot1] has no such tracks.
     */
    fun clearPlatformIds(
        snapshot: TagSnapshot,
        snapshot1: TagSnapshot,
    ): TagSnapshot {
        // Example: snapshot1 holds ("", 7) and ("P", 7). An item ("Q", 7) in snapshot loses its id
        // and becomes ("", 7), while ("P", 7) stays as it is, because that pair is present in
        // snapshot1.
        val confirmedInserts = snapshot1.items.filter { !it.hasPlatformId && it.trackId != null }
            .mapNotNull { it.trackId }.toSet()
        if (confirmedInserts.isEmpty()) return snapshot
        val platformIdTrackIds = snapshot1.items.filter { it.hasPlatformId }
            .mapTo(LinkedHashSet()) { it.idAtSource to it.trackId }
        return snapshot.copy(
            items = snapshot.items.map { item ->
                if (item.trackId != null && item.trackId in confirmedInserts &&
                    item.hasPlatformId && (item.idAtSource to item.trackId) !in platformIdTrackIds
                ) {
                    item.copy(idAtSource = "")
                } else item
            },
        )
    }

    /**
     * When [snapshot] is null and both [snapshot1] and [snapshot2] are present, returns
     * [snapshot1] limited to the items that use up an id of [list] or line up with
     * [snapshot2]. Otherwise returns [snapshot].
     */
    fun remapTrackId(
        snapshot: TagSnapshot?,
        snapshot1: TagSnapshot?,
        snapshot2: TagSnapshot?,
        list: List<String>,
    ): TagSnapshot? {
        if (snapshot != null || snapshot1 == null || snapshot2 == null) return snapshot
        // Counts the copies of each id in list. Every item of snapshot1 whose idAtSource still has
        // a count left uses one up and is kept unconditionally.
        var child = list.groupingBy { it }.eachCount().toMutableMap()
        val keptIndices = mutableListOf<Int>()
        val removedIndices = mutableSetOf<Int>()
        val filtered = mutableListOf<SnapshotItem>()

        // Example: list ["A"] with snapshot1 [A, B, C]. A uses up the count and is recorded by its
        // original index 0, while B and C form the filtered list at indices 0 and 1.
        snapshot1.items.forEachIndexed { i, item ->
            val remaining = child[item.idAtSource] ?: 0
            if (remaining > 0) {
                child[item.idAtSource] = remaining - 1
                removedIndices.add(i)
            } else {
                keptIndices.add(i)
                filtered.add(item)
            }
        }

        val adjustedBefore = snapshot1.copy(items = filtered)
        val diff = SnapshotDiffer.classifyItems(adjustedBefore, snapshot2)
        // survivorMap keys are read as indices into the filtered list and mapped back through
        // keptIndices. In the example, a key 1 maps to original index 2, and the result is [A, C]
        // in snapshot1's original order.
        val adjustedIndices = diff.survivorMap.keys.map { keptIndices[it] }.toSet()
        val allIndices = adjustedIndices + removedIndices

        val remapped = snapshot1.items.filterIndexed { index, _ -> index in allIndices }
        return snapshot1.copy(items = remapped)
    }

    fun mergeSnapshots(
        source: Source,
        tagId: String,
        base: TagSnapshot?,
        platform: TagSnapshot?,
        local: TagSnapshot?,
        keepLocalWhenMissing: Boolean = false,
        hasOrder: Boolean = true,
        reviewer: SyncReviewPlanner = SyncReviewPlanner.DEFAULT,
        options: ListSyncContext = ListSyncContext.ofTagId(tagId),
    ): MergeResult = when {
        // Three-way case. The base is first aligned with local through clearPlatformIds, so both
        // diffs start from the same adjusted base.
        platform != null && base != null && local != null -> {
            val adjustedBase = clearPlatformIds(base, local)
            val platformDiff = SnapshotDiffer.diff(adjustedBase, platform, hasOrder)
            // The reviewer gets both raw diffs and returns the parts to apply on each side plus
            // held changes. Only the planned parts reach the merge, so held changes stay out of
            // the saved snapshot and are carried in MergeResult.
            val outcome = reviewer.plan(
                SnapshotDiffer.diff(adjustedBase, local, hasOrder),
                pruneChanges(platformDiff),
                options,
            )
            val platformChanges = outcome.platform
            val localChanges = outcome.tangle
            // Union of the ids removed on either side after planning. It is handed back alongside
            // the merged snapshot.
            val removedIds = (
                platformChanges.removes.asSequence().map { it.idAtSource } +
                    localChanges.removes.asSequence().map { it.idAtSource }
                ).toSet()
            val merged = SnapshotMerger.merge(adjustedBase, localChanges, platformChanges, MergePolicy())
            MergeResult(applyEditsTo(merged, local), removedIds, outcome.held)
        }
        // No local snapshot: the platform snapshot is taken as is and nothing counts as removed.
        platform != null && base != null && local == null -> MergeResult(platform)
        // No base yet: an empty snapshot stands in as the base, so every platform and local item
        // shows up as an add before the merge.
        platform != null && base == null && local != null -> {
            val emptyBase = TagSnapshot(source, tagId, emptyList())
            val platformDiff = SnapshotDiffer.diff(emptyBase, platform, hasOrder)
            val outcome = reviewer.plan(
                SnapshotDiffer.diff(emptyBase, local, hasOrder),
                pruneChanges(platformDiff),
                options,
            )
            val platformChanges = outcome.platform
            val localChanges = outcome.tangle
            val removedIds = (
                platformChanges.removes.asSequence().map { it.idAtSource } +
                    localChanges.removes.asSequence().map { it.idAtSource }
                ).toSet()
            val merged = SnapshotMerger.merge(emptyBase, localChanges, platformChanges, MergePolicy())
            MergeResult(applyEditsTo(merged, local), removedIds, outcome.held)
        }
        // Platform-only case. Items whose effectiveId is listed in options.notImportable are kept
        // out of the result and returned as held platform adds, each with
        // HoldReason.NotImportedYet.
        platform != null && base == null && local == null -> {
            val notImported = platform.items.filter { it.effectiveId in options.notImportable }
            if (notImported.isEmpty()) {
                MergeResult(platform)
            } else {
                val imported = platform.copy(
                    items = platform.items.filter { it.effectiveId !in options.notImportable },
                )
                val heldAdds = SyncChange.Modification(
                    notImported.map { PlaylistItemChange.Add(it.effectiveId, addedAt = it.addedAt) },
                )
                // Each held add gets a key of tag id, platform side, add kind and effectiveId. A
                // duplicated effectiveId yields a single reason entry.
                val reasons = notImported.associate {
                    SyncChangeKey(tagId, SyncChangeSide.Platform, SyncChangeKind.Add, it.effectiveId) to
                        HoldReason.NotImportedYet
                }
                MergeResult(imported, held = HeldChanges(platform = heldAdds, reasons = reasons))
            }
        }
        platform == null && base == null && local != null -> MergeResult(local)
        // Runs only when the caller opts in. The local snapshot wins, and its removals against the
        // base are reported. Without the flag this combination falls to the else branch and yields
        // a null snapshot.
        keepLocalWhenMissing && platform == null && base != null && local != null -> {
            val removedIds = SnapshotDiffer.diff(base, local, hasOrder).removes.map { it.idAtSource }.toSet()
            MergeResult(local, removedIds)
        }
        else -> MergeResult(null)
    }

    /**
     * Follows the same branch layout as mergeSnapshots, but without a reviewer or held changes. It
     * also returns the raw local and platform diffs, null for a side that has no snapshot.
     */
    fun planMerge(
        source: Source,
        tagId: String,
        base: TagSnapshot?,
        platform: TagSnapshot?,
        local: TagSnapshot?,
        keepLocalWhenMissing: Boolean = false,
        hasOrder: Boolean = true,
    ): MergeComputationResult = when {
        platform != null && base != null && local != null -> {
            val adjustedBase = clearPlatformIds(base, local)
            val platformChanges = pruneChanges(SnapshotDiffer.diff(adjustedBase, platform, hasOrder))
            val localChanges = SnapshotDiffer.diff(adjustedBase, local, hasOrder)
            val removedIds = (
                platformChanges.removes.asSequence().map { it.idAtSource } +
                    localChanges.removes.asSequence().map { it.idAtSource }
                ).toSet()
            val merged = SnapshotMerger.merge(adjustedBase, localChanges, platformChanges, MergePolicy())
            MergeComputationResult(MergeResult(applyEditsTo(merged, local), removedIds), localChanges, platformChanges)
        }
        platform != null && base != null && local == null -> {
            val platformChanges = pruneChanges(SnapshotDiffer.diff(base, platform, hasOrder))
            MergeComputationResult(MergeResult(platform), null, platformChanges)
        }
        platform != null && base == null && local != null -> {
            val emptyBase = TagSnapshot(source, tagId, emptyList())
            val platformChanges = pruneChanges(SnapshotDiffer.diff(emptyBase, platform, hasOrder))
            val localChanges = SnapshotDiffer.diff(emptyBase, local, hasOrder)
            val removedIds = (
                platformChanges.removes.asSequence().map { it.idAtSource } +
                    localChanges.removes.asSequence().map { it.idAtSource }
                ).toSet()
            val merged = SnapshotMerger.merge(emptyBase, localChanges, platformChanges, MergePolicy())
            MergeComputationResult(MergeResult(applyEditsTo(merged, local), removedIds), localChanges, platformChanges)
        }
        // The platform diff against an empty base is not pruned in this branch, unlike the
        // branches above.
        platform != null && base == null && local == null -> {
            val emptyBase = TagSnapshot(source, tagId, emptyList())
            val platformChanges = SnapshotDiffer.diff(emptyBase, platform, hasOrder)
            MergeComputationResult(MergeResult(platform), null, platformChanges)
        }
        platform == null && base == null && local != null -> {
            val emptyBase = TagSnapshot(source, tagId, emptyList())
            val localChanges = SnapshotDiffer.diff(emptyBase, local, hasOrder)
            MergeComputationResult(MergeResult(local), localChanges, null)
        }
        keepLocalWhenMissing && platform == null && base != null && local != null -> {
            val localChanges = SnapshotDiffer.diff(base, local, hasOrder)
            val removedIds = localChanges.removes.map { it.idAtSource }.toSet()
            MergeComputationResult(MergeResult(local, removedIds), localChanges, null)
        }
        // Without keepLocalWhenMissing the merged snapshot is null, but the local diff against the
        // base is still reported.
        platform == null && base != null && local != null -> {
            val localChanges = SnapshotDiffer.diff(base, local, hasOrder)
            MergeComputationResult(MergeResult(null), localChanges, null)
        }
        else -> MergeComputationResult(MergeResult(null), null, null)
    }

    /**
     * Collects every update of a filtered read for one list id. The last bundle seen whose
     * tagIdAtSource equals id becomes the result.
     */
    suspend fun lookup(id: String, source: Source, backend: SyncBackend): LookupResult {
        var found: PlatformSnapshotBundle? = null
        var failure: String? = null
        try {
            // Error and Unauthorized updates are thrown out of the collector so that the catch
            // below records them as a failure. Any update kind not listed contributes no bundles.
            backend.observeFiltered(setOf(id)).collect { update ->
                val bundles = when (update) {
                    is SyncUpdate.Bundle -> listOf(update.bundle)
                    is SyncUpdate.Success -> update.bundles
                    // A read that ends in an error is a failed lookup, not a missing list.
                    is SyncUpdate.Error -> throw IllegalStateException(update.message)
                    is SyncUpdate.Unauthorized -> throw IllegalStateException(update.message)
                    else -> emptyList()
                }
                bundles.forEach { bundle -> if (bundle.snapshot.tagIdAtSource == id) found = bundle }
            }
        } catch (e: Exception) {
            // Rethrows cancellation so the coroutine still stops. Every other exception becomes a
            // Failed result rather than propagating.
            if (e is CancellationException) throw e
            // Falls back to the exception's class name when it has no message.
            failure = e.message ?: e::class.simpleName ?: ""
        }
        failure?.let { msg ->
            logger.warn("SyncProcessorHelpers") { describeReadFailure(source, id, msg) }
            return LookupResult.Failed(msg)
        }
        // Failed comes before Found or Missing, so a bundle collected before an error is
        // discarded.
        return found?.let { LookupResult.Found(it) } ?: LookupResult.Missing
    }

    private fun describeCleanupRefusal(source: Source, s1: String): String =
        "Refusing to delete the Rekordbox Collection sync anchor: ${source.displayName}:$s1"

    internal fun describeMaterializeFailure(e: Exception): String =
        "materialize failed: ${e.message}"

    private fun describeExtraCopies(snapshot: TagSnapshot, list: List<String>): String {
        // Reports the distinct ids and the total number of dropped copies separately, and samples
        // at most the first five distinct ids.
        val ids = list.distinct()
        return "[${snapshot.source.type.name}] tag=${snapshot.tagIdAtSource}: merge target " +
            "held more copies than platform or Tangle for ${ids.size} tracks; " +
            "dropped ${list.size} extra copies instead of writing them " +
            "(sample=${ids.take(5)})"
    }

    private fun describeAddNotTaken(item: SnapshotItem): String =
        "Platform did not take added item ${item.idAtSource}; leaving it out of the saved snapshot"

    private fun describeDroppedExpected(item: SnapshotItem): String =
        "Dropping expected platform item ${item.idAtSource} from saved snapshot because the refreshed platform snapshot did not return it"

    private fun describeReadFailure(source: Source, s1: String, s2: String): String =
        "Could not read ${source.displayName}:$s1: $s2"

    /**
     * Outcome of lookup: the bundle for the id, a completed read that did not return the id, or a
     * read that failed with a message.
     */
    sealed interface LookupResult {
        data class Found(val bundle: PlatformSnapshotBundle) : LookupResult
        data object Missing : LookupResult
        data class Failed(val message: String) : LookupResult
    }

    /**
     * Returned by processSourceTags from the PendingTagSyncLambda invocation.
     */
    data class ProcessingResult(
        val idMap: Map<String, String>,
        val handledIds: Set<String>,
    )
}

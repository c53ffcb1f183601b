package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.review.HeldChanges
import com.velnoro.domain.sync.review.PlatformRules
import com.velnoro.domain.sync.review.applyHeldChanges
import com.velnoro.domain.sync.review.constrainToPlatform
import com.velnoro.domain.sync.review.restoreHeldChanges
import kotlin.coroutines.cancellation.CancellationException

/*
 * The tag-write half of [SyncProcessorHelpers] in a second design of the sync (TagBundle, TagChanges,
 * LocalTagWriter, held-change helpers): nothing in the program calls these two functions, and the types
 * they are written against exist nowhere. They stand here, out of the build, so that the helpers the
 * sync does call compile.
 */

    /**
     * Returns true when the bundle has nothing pending, its snapshot matches the
     * platform tag, and the active local [tag] already holds the same items
     * (in order when the platform keeps an order).
     */
    internal suspend fun SyncProcessorHelpers.tagMatchesSnapshot(
        bundle: TagBundle,
        tag: Tag?,
        repository: TrackRepository,
        fetchPlatformItems: suspend () -> List<SnapshotItem>?,
    ): Boolean {
        val snapshot = bundle.snapshot
        if (!bundle.isComplete || snapshot.combinedWrite != null) return false
        if (bundle.pendingTracks.isNotEmpty() || bundle.pendingChanges.isNotEmpty()) return false
        val platformTag = bundle.tag
        if (snapshot.tagName != platformTag.name) return false
        if (snapshot.items.any { !it.hasPlatformId }) return false
        if (tag == null || tag.source !is TagSource.Active) return false
        if (tag.name != platformTag.name) return false
        if (tag.parentFolderIdAtSource != platformTag.parentFolderIdAtSource) return false
        if (hasTagDrift(tag, platformTag)) return false
        if (platformTag.capabilities.hasOrder) {
            return repository.playlistPositionsMatch(tag, snapshot.items)
        }
        val expectedIds = snapshot.items.map { it.idAtSource }
        // Duplicate expected ids return false before the platform is fetched.
        if (expectedIds.toSet().size != expectedIds.size) return false
        // The fetch runs only in the unordered case, after every cheaper check. A null result
        // counts as no match.
        val platformItems = fetchPlatformItems() ?: return false
        return platformItems.map { it.effectiveId }.sorted() == expectedIds.sorted()
    }

    /**
     * Steps run in this order: resolve platform ids for local-only tracks, dedupe, apply held
     * changes to each side, write local, send platform changes, optionally refresh, then save. An
     * exception from the local write or from applyChanges propagates before store.save, so no
     * snapshot is saved for that run.
     */
    internal suspend fun SyncProcessorHelpers.applyMergeResult(
        tagId: String,
        source: Source,
        target: TagSnapshot,
        bundle: TagBundle,
        local: TagSnapshot?,
        previousPlatform: TagSnapshot?,
        backend: SyncBackend,
        writer: LocalTagWriter,
        repository: TrackRepository,
        store: TagSnapshotStore,
        held: HeldChanges,
    ) {
        val platformSnapshot = bundle.snapshot
        val platformOnly = platformSnapshot.copy(items = platformSnapshot.items.filter { it.hasPlatformId })
        val hasOrder = bundle.tag.capabilities.hasOrder
        val platformDrift = previousPlatform?.let { SnapshotDiffer.diff(it, platformSnapshot, hasOrder) }
        val unresolvedTrackIds = target.items
            .filter { !it.hasPlatformId && it.trackId != null }
            .mapNotNull { it.trackId }
            .distinct()
        // Platform ids for local-only tracks; a failure leaves them unresolved.
        val materialized: Map<Long, String> = if (unresolvedTrackIds.isEmpty()) {
            emptyMap()
        } else {
            try {
                backend.materializeTracks(unresolvedTrackIds)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine still cancels; other failures leave
                // the tracks unresolved.
                if (e is CancellationException) throw e
                logger.error("SyncProcessorHelpers", e) { describeMaterializeFailure(e) }
                emptyMap()
            }
        }
        val resolvedTarget = if (materialized.isEmpty()) {
            target
        } else {
            target.copy(
                items = target.items.map { item ->
                    val resolvedId = item.trackId?.let { materialized[it] }
                    if (resolvedId != null && !item.hasPlatformId) {
                        item.copy(idAtSource = resolvedId, playlistItemIdAtSource = null)
                    } else {
                        item
                    }
                },
            )
        }
        // Dedupe runs once, before held changes are applied, so the local and platform targets
        // start from the same items.
        val deduped = buildRemovalSnapshot(resolvedTarget, platformSnapshot, local)
        val localTarget = applyHeldChanges(deduped, held.local, local)
        val knownIds = backend.knownPlatformIds()
        val platformIds = platformSnapshot.items.mapTo(LinkedHashSet()) { it.idAtSource }
        // Known ids that are absent from the current platform snapshot are kept out of the
        // platform target, as are items with no platform id.
        val missingIds = knownIds - platformIds
        val heldPlatformTarget = applyHeldChanges(deduped, held.platform, platformSnapshot)
        val platformTarget = heldPlatformTarget.copy(
            items = heldPlatformTarget.items.filter { it.hasPlatformId && it.idAtSource !in missingIds },
        )
        val constrainedTarget = constrainToPlatform(
            platformTarget,
            platformOnly,
            PlatformRules.of(source, bundle.tag),
            hasOrder,
        )
        val platformDiff = SnapshotDiffer.diff(platformOnly, constrainedTarget, hasOrder)
        val platformChanges = TagChanges.Diff(platformDiff.adds, platformDiff.removes, platformDiff.moves)
        // The saved expectation puts held platform changes back, so held items remain in the
        // stored snapshot even though they were not sent.
        val expectedSnapshot = restoreHeldChanges(constrainedTarget, held.platform, deduped)
        val localBase = local ?: TagSnapshot(source, tagId, emptyList())
        // The local side is diffed without order, and no moves are passed to the writer.
        val localDiff = SnapshotDiffer.diff(localBase, localTarget, false)
        val pendingById: Map<String, SourcedTrack> = bundle.pendingTracks.associateBy { it.rootSource.idAtSource }
        val imports = PendingTrackResolver.resolve(source, pendingById, repository)
        val localIds = localTarget.items.mapTo(LinkedHashSet()) { it.idAtSource }
        // A pending import is kept only if its id is still in the local target after dedupe and
        // held changes.
        val keptImports = imports.filter { it.pending.item.idAtSource in localIds }
        val localChanges = TagChanges.Diff(localDiff.adds, localDiff.removes, emptyList(), keptImports)
        repository.withoutCollectionSyncCapture {
            writer.write(source, tagId, localChanges, bundle, hasOrder, repository, localTarget)
        }
        backend.applyChanges(bundle.tag, platformChanges, platformOnly)

        var savedSnapshot = expectedSnapshot
        var refreshed: TagSnapshot? = null
        // The refresh runs only when adds were sent or the platform gained items since
        // previousPlatform. Otherwise the expected snapshot is saved with the bundle's version id
        // and items.
        if (platformChanges.adds.isNotEmpty() || platformDrift?.adds?.isNotEmpty() == true) {
            refreshed = backend.fetchSnapshot(tagId)
            if (refreshed != null) {
                val heldRemoveIds = held.platform.removes.mapTo(LinkedHashSet()) { it.id }
                val addedIds = platformChanges.adds.mapTo(LinkedHashSet()) { it.id }
                savedSnapshot = savedSnapshot.copy(
                    items = mergeMatchedItems(
                        expectedSnapshot.items,
                        refreshed.items,
                        source !is Source.Rekordbox,
                        heldRemoveIds,
                        addedIds,
                    ),
                )
                val tag = repository.getTag(tagId, source)
                if (tag != null) {
                    // Copy the platform's added dates onto local playlist entries where they differ.
                    val expectedAddedAt = localTarget.items
                        .groupBy { it.idAtSource }
                        .mapValues { (_, items) -> items.map { it.addedAt?.toEpochMilliseconds() } }
                    // Copies are matched by position: the nth copy of an id in the refresh is
                    // compared with the nth copy in localTarget. If the refresh has A twice and
                    // localTarget has A once, the second A has no expected date and is updated
                    // with occurrence 1.
                    val occurrences = mutableMapOf<String, Int>()
                    val changedAddedAt = refreshed.items.mapNotNull { item ->
                        val occurrence = occurrences.getOrPut(item.idAtSource) { 0 }
                        occurrences[item.idAtSource] = occurrence + 1
                        val addedAt = item.addedAt ?: return@mapNotNull null
                        val expected = expectedAddedAt[item.idAtSource]?.getOrNull(occurrence)
                        if (expected == null || expected != addedAt.toEpochMilliseconds()) {
                            Triple(item.idAtSource, addedAt, occurrence)
                        } else {
                            null
                        }
                    }
                    if (changedAddedAt.isNotEmpty()) {
                        val trackIds = repository.findTrackIdsBySource(source, changedAddedAt.map { it.first })
                        for ((idAtSource, addedAt, occurrence) in changedAddedAt) {
                            // Ids with no local track are skipped.
                            val trackId = trackIds[idAtSource] ?: continue
                            repository.updatePlaylistEntryAddedAt(tag, trackId, idAtSource, addedAt, occurrence)
                        }
                    }
                }
            }
        }
        val finalSnapshot = stripTildeItems(savedSnapshot).copy(tagName = bundle.tag.name)
        // Version and platform items come from the refresh when one was fetched.
        val platformVersionId = refreshed?.platformVersionId ?: bundle.snapshot.platformVersionId
        val platformItems = refreshed?.items ?: bundle.snapshot.items
        store.save(source, tagId, withPlatformState(finalSnapshot, platformVersionId, platformItems))
    }

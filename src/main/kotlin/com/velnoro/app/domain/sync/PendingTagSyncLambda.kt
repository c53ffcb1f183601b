/*
 * Pushes tags that are waiting in a pending state (creation, deletion or rename) to the sync
 * backend, then brings the local repository and snapshot store in line with the result. invoke
 * walks the pending keys and looks up each key's bundle. It branches on the bundle's TagSource and
 * calls the backend before the local updates. Each branch turns its own failures into messages in
 * the shared problems list, so one bad tag does not stop the loop, while cancellation is rethrown.
 * The returned result maps created keys to their applied ids and lists the keys that were handled.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackRepository
import java.util.concurrent.CancellationException

/**
 * problems belongs to the caller and is only appended to here; a null sourceTagId turns on
 * lost-track reporting and marks creations as handled.
 */
internal class PendingTagSyncLambda(
    private val pendingKeys: Set<String>,
    private val bundles: Map<String, TagSnapshotBundle>,
    private val trackRepository: TrackRepository,
    private val source: Source,
    private val backend: SyncBackend,
    private val snapshotStore: TagSnapshotStore,
    private val sourceTagId: Long?,
    private val problems: MutableList<String>,
) {
    /**
     * idMap gets an entry only for creations whose local replace succeeded; handledIds gets
     * deletions and, when sourceTagId is null, every creation that reached the end of its try
     * block, even if its replace failed.
     */
    suspend operator fun invoke(): SyncProcessorHelpers.ProcessingResult {
        val createdMap = mutableMapOf<String, String>()
        val keysToRemoveFromPendingDelete = mutableSetOf<String>()

        for (tagKey in pendingKeys) {
            // A key with no bundle is skipped without adding a problem.
            val bundle = bundles[tagKey] ?: continue
            val tagSource = bundle.tagSource

            when (tagSource) {
                is TagSource.PendingCreation -> {
                    try {
                        val srcTag = trackRepository.getTag(tagKey, source)
                            ?: throw SyncArgumentException("Pending creation tag $tagKey not found in Tangle")
                        // The empty Create checks the tag itself before any lookups or backend
                        // calls.
                        TagSyncValidator.validateTagOperation(srcTag, SyncChange.Create(emptyList()))

                        val snapshot = bundle.snapshot
                        val empty = TagSnapshot(source, tagKey, emptyList())
                        // Only items that have a track id but no platform id need a lookup;
                        // distinct keeps repeated track ids from being requested twice.
                        val withoutPid = snapshot.items.filter { !it.hasPlatformId && it.trackId != null }
                        val allTrackIds = withoutPid.mapNotNull { it.trackId }.distinct()

                        val resolvedIds: Map<Long, String> = if (allTrackIds.isEmpty()) {
                            emptyMap()
                        } else {
                            try {
                                backend.loadTagNames(allTrackIds)
                            } catch (e: Exception) {
                                // CancellationException is a subclass of Exception, so it must be
                                // rethrown before the generic catch logs it.
                                if (e is CancellationException) throw e
                                SyncProcessorHelpers.logger.warn("SyncProcessorHelpers", e) {
                                    materializeFailureMessage(e)
                                }
                                // If the lookup fails, creation still goes ahead with the items
                                // unresolved.
                                emptyMap()
                            }
                        }

                        // Fill in the resolved platform ids for items that have none yet
                        val resolved = if (resolvedIds.isEmpty()) {
                            snapshot
                        } else {
                            snapshot.copy(
                                items = snapshot.items.map { item ->
                                    val platformId = item.trackId?.let { resolvedIds[it] }
                                    // Existing platform ids are kept; for example, an item with
                                    // trackId 7, no platform id and resolvedIds {7 to "abc"}
                                    // becomes idAtSource "abc".
                                    if (platformId != null && !item.hasPlatformId) {
                                        item.copy(idAtSource = platformId)
                                    } else {
                                        item
                                    }
                                },
                            )
                        }

                        // Skip blank ids and ids starting with "~"
                        val diff = SnapshotDiffer.diff(empty, resolved)
                        // The diff is taken against an empty snapshot, so every item of the
                        // resolved snapshot shows up as an add.
                        val createChange = SyncChange.Create(
                            diff.adds.filter { it.idAtSource.isNotBlank() && !it.idAtSource.startsWith("~") },
                        )
                        TagSyncValidator.validateTagOperation(srcTag, createChange)
                        val createdId = backend.applyOpsForTag(srcTag, createChange)
                        // A null or blank returned id falls back to the pending key, so the tag
                        // keeps its local key as its id.
                        val appliedId = createdId?.takeIf { it.isNotBlank() } ?: tagKey

                        val appliedTag = srcTag.copy(
                            source = TagSource.Active(source, appliedId, srcTag.source.metadata),
                        )
                        // The pending source is replaced by an Active source with the applied id,
                        // and the existing metadata is carried over.
                        val replaceResult = trackRepository.replaceTag(srcTag, appliedTag)
                        if (!replaceResult.isRight()) {
                            problems.add("Failed to replace pending tag $tagKey in Tangle")
                        } else {
                            // Stored positions are rewritten only when some ids were resolved and
                            // the tag keeps an order.
                            if (resolvedIds.isNotEmpty() && srcTag.capabilities.hasOrder) {
                                trackRepository.replacePlaylistPositions(appliedTag, source, resolved.items)
                            }

                            // runCatching catches cancellation too, so it is pulled out and
                            // rethrown by hand.
                            val remoteResult = runCatching { backend.loadTagSnapshot(appliedId) }
                            val failure = remoteResult.exceptionOrNull()
                            if (failure is CancellationException) throw failure
                            val remote = remoteResult.getOrNull()
                            // If the remote snapshot cannot be loaded, the resolved snapshot is
                            // saved as it is.
                            val merged = if (remote == null) {
                                resolved
                            } else {
                                resolved.copy(items = SyncProcessorHelpers.mergeItems(resolved.items, remote.items))
                            }
                            snapshotStore.saveSnapshot(source, appliedId, merged.copy(tagIdAtSource = appliedId, tagName = srcTag.name))

                            // For example, 5 items with platform ids in resolved and 3 in merged
                            // give a lostCount of 2.
                            val lostCount = resolved.items.count { it.hasPlatformId } -
                                merged.items.count { it.hasPlatformId }
                            if (sourceTagId == null && lostCount > 0) {
                                problems.add(SyncProcessorHelpers.lostTracksMessage(lostCount, srcTag.name, source))
                            }
                            trackRepository.recordSnapshotForCollectionSync(source, appliedId, false)

                            // The snapshot that was keyed by the pending key is dropped once the
                            // tag lives under a different id.
                            if (appliedId != tagKey) {
                                snapshotStore.deleteSnapshot(source, tagKey)
                            }
                            createdMap[tagKey] = appliedId
                        }
                        // This line sits outside the replace check, so it runs whether or not the
                        // replace succeeded.
                        if (sourceTagId == null) keysToRemoveFromPendingDelete.add(tagKey)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        problems.add("Error creating pending tag $tagKey: ${e.message}")
                    }
                }

                is TagSource.PendingDeletion -> {
                    try {
                        val srcTag = trackRepository.getTag(tagKey, source)
                            ?: throw SyncArgumentException("Pending deletion tag $tagKey not found in Tangle")
                        val op = SyncChange.Delete(tagKey)
                        TagSyncValidator.validateTagOperation(srcTag, op)
                        // The backend delete runs before the local cleanup; if it throws, the key
                        // stays pending and is not marked handled.
                        backend.applyOpsForTag(srcTag, op)
                        SyncProcessorHelpers.completeDeletion(
                            tagKey,
                            source,
                            bundle.snapshot,
                            null,
                            trackRepository,
                            snapshotStore,
                        )
                        // Reached only after both the backend delete and completeDeletion have
                        // returned.
                        keysToRemoveFromPendingDelete.add(tagKey)
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        problems.add("Error deleting pending tag $tagKey: ${e.message}")
                    }
                }

                is TagSource.PendingRename -> {
                    try {
                        val srcTag = trackRepository.getTag(tagKey, source)
                            ?: throw SyncArgumentException("Pending rename tag $tagKey not found in Tangle")
                        val op = SyncChange.Rename(tagSource.newName)
                        TagSyncValidator.validateTagOperation(srcTag, op)
                        backend.applyOpsForTag(srcTag, op)
                        // A renamed tag keeps tagKey as its id; only the name changes and the
                        // source becomes Active.
                        val renamed = srcTag.copy(
                            source = TagSource.Active(source, tagKey, srcTag.source.metadata),
                            name = tagSource.newName,
                        )
                        // A local replace failure is only reported, because the backend rename has
                        // already been applied by then.
                        if (!trackRepository.replaceTag(srcTag, renamed).isRight()) {
                            problems.add("Failed to replace renamed tag $tagKey in Tangle")
                        }
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        problems.add("Error renaming pending tag $tagKey: ${e.message}")
                    }
                }

                else -> Unit
            }
        }

        return SyncProcessorHelpers.ProcessingResult(
            idMap = createdMap,
            handledIds = keysToRemoveFromPendingDelete,
        )
    }

    companion object {
        /**
         * Builds the text for the warning logged when the platform id lookup fails.
         */
        private fun materializeFailureMessage(e: Exception): String {
            return "materialize failed: ${e.message}"
        }
    }
}

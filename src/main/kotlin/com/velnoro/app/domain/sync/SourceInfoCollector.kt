/*
 * Reconciles each emitted SourceInfo list with the service's sync states, display map and jobs.
 * The collector hands every emission to applySourceInfos, which first proposes one SyncEvent per
 * reported source. It then commits a rebuilt state map through a compareAndSet retry loop,
 * re-homes jobs of replaced source entries, swaps in the new display map and runs processRemoval
 * for sources no longer reported.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * oldSource is set only when an existing key has the same id but compares unequal to the new
 * source object; otherwise it is null.
 */
private data class SourceUpdate(
    val newSource: Source,
    val proposedStatus: SyncEvent,
    val oldSource: Source?,
)

private class SourceInfoCollector(
    private val service: BackgroundSyncService,
) : FlowCollector<List<SourceInfo>> {
    override suspend fun emit(value: List<SourceInfo>) {
        service.applySourceInfos(value)
    }
}

private suspend fun BackgroundSyncService.applySourceInfos(infos: List<SourceInfo>) {
    val newSourceInfoMap = mutableMapOf<Source, SourceInfo>()
    val currentStates = syncStates.value

    val sourceUpdates = infos.map { info ->
        val source = info.source
        newSourceInfoMap[source] = info
        // Matching is by id, not equality, so a source whose other fields changed still finds its
        // previous state.
        val existingEntry = currentStates.keys.find { key ->
            key.id == source.id
        }
        val existingState = existingEntry?.let { currentStates[it]!! }
        when {
            existingState != null -> {
                SourceUpdate(
                    newSource = source,
                    proposedStatus = buildStatus(
                        existingState = existingState,
                        newSource = source,
                        pendingChanges = info.pendingChanges,
                        sourceStatus = info.status,
                    ),
                    oldSource = existingEntry.takeIf { oldSource ->
                        oldSource != source
                    },
                )
            }

            else -> {
                val progress = progressSnapshots.loadSnapshot(source)
                // For a source with no prior state, Unauthorised status wins over a saved progress
                // snapshot, which wins over pending changes. For example, Unauthorised with 3
                // pending changes yields Failed.Unauthorized, not ChangesPending.
                val newState = when {
                    info.status == SourceStatus.Unauthorised -> SyncEvent.Failed.Unauthorized(
                        source = source,
                        title = "Re-authentication required",
                        message = "Please reconnect your ${source.displayName} account"
                    )
                    progress != null -> errorFor(source, progress)
                    info.pendingChanges > 0 -> SyncEvent.ChangesPending(
                        source = source,
                        pendingChanges = info.pendingChanges
                    )
                    else -> SyncEvent.Idle(source)
                }
                SourceUpdate(
                    newSource = source,
                    proposedStatus = newState,
                    oldSource = null
                )
            }
        }
    }
    val seenSourceIds = infos.map { info ->
        info.source.id
    }.toSet()
    // The state map is rebuilt from the updates only; sources no longer reported are dropped and their jobs cancelled.
    while (true) {
        // The map is re-read on every attempt, so a concurrent write is folded in before the next
        // compareAndSet.
        val state = syncStates.value
        val next = mutableMapOf<Source, SyncEvent>()
        sourceUpdates.forEach { update ->
            val existing = state.entries.firstOrNull { entry ->
                entry.key.id == update.newSource.id
            }?.value
            next[update.newSource] = when {
                // An existing event that isRetained() accepts, or a proposal of InProgress or
                // Interrupted, keeps the current event rebound to the new source object instead of
                // taking the proposal.
                existing != null && existing.isRetained() -> {
                    rebindStatus(
                        existingState = existing,
                        newSource = update.newSource,
                    )
                }
                existing != null && (
                    update.proposedStatus is SyncEvent.InProgress ||
                        update.proposedStatus is SyncEvent.Interrupted
                ) -> {
                    rebindStatus(
                        existingState = existing,
                        newSource = update.newSource,
                    )
                }
                else -> {
                    update.proposedStatus
                }
            }
        }
        val removedSources = state.keys.filterNot { source ->
            source.id in seenSourceIds
        }
        // The job leaves the map as it is cancelled, so a retried pass cannot cancel the same id
        // again.
        removedSources.forEach { source ->
            jobs.remove(source.id)?.cancel()
        }
        val applied = syncStates.compareAndSet(
            expect = state,
            update = next,
        )
        if (applied) {
            break
        }
    }
    // Only updates that carry an oldSource are handled here; that entry's job is taken out and
    // stored under the new source's id.
    sourceUpdates.forEach { update ->
        val oldSource = update.oldSource ?: return@forEach
        val job = jobs.remove(oldSource.id) ?: return@forEach
        jobs[update.newSource.id] = job
    }
    // This is computed before the display map is replaced, because the old keys are gone
    // afterwards.
    val removedDisplaySources = displayStates.value.keys.filterNot { source ->
        source.id in seenSourceIds
    }
    displayStates.value = newSourceInfoMap
    removedDisplaySources.forEach { source ->
        processRemoval(source)
    }
}

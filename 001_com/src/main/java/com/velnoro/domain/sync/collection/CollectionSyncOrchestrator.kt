package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionSnapshotResponse
import com.velnoro.domain.sync.collection.CollectionSyncDebugStatus.Phase
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

internal class CollectionSyncOrchestrator {

    /**
     * State lives in Ref holders so the caller sees page count, cursor and progress after the loop
     * returns or throws.
     */
    private inner class CatchUpPullLoop(
        val pageCounter: Ref.IntRef,
        val firstPageLabel: Int,
        val laterPageLabel: Int,
        val catchUp: Boolean,
        val afterType: Ref.ObjectRef<String>,
        val afterKey: Ref.ObjectRef<String>,
        val progressed: Ref.BooleanRef,
        val highestSeq: Ref.ObjectRef<Long>,
        val fetchedCount: Ref.LongRef,
        val sinceSeq: Long?,
        val maxSeq: Ref.LongRef,
        val sinceMs: Long,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): PullOutcome {
            var nextSnapshot: Deferred<Result<Result<CollectionSnapshotResponse>>>? = null
            val outcome =
                try {
                    while (true) {
                        pageCounter.element += 1
                        // Only the first page uses firstPageLabel; every prefetched page uses
                        // laterPageLabel.
                        val pageSize = if (pageCounter.element == 1) firstPageLabel else laterPageLabel
                        val pageLabel =
                            if (catchUp) {
                                "Catching up \u00b7 page " + pageCounter.element
                            } else if (pageCounter.element == 1) {
                                "Restoring sources"
                            } else {
                                "Restoring collection"
                            }
                        publishDebugStatus(Phase.PULLING, pageLabel = pageLabel)
                        // A prefetched page is used when one is pending; otherwise the page is
                        // fetched now from the current cursor. getOrThrow rethrows an exception
                        // thrown by the fetch itself, while a failure Result from the fetch
                        // reaches getOrElse below.
                        val pageResult = nextSnapshot?.await()?.getOrThrow()
                            ?: fetchSnapshotPage(sinceMs, afterType.element, afterKey.element, pageSize)
                        // Cleared once consumed, so a page without hasMore cannot reuse it and the
                        // cancel on exit cannot touch a finished fetch.
                        nextSnapshot = null
                        val snapshot =
                            pageResult.getOrElse {
                                CollectionSyncErrors.logFailure(logger, TAG, "snapshot", it)
                                clientIdProvider.reset()
                                refreshStatus(updateCursorByPull = catchUp, updateCursorBySnapshot = false)
                                return PullOutcome(
                                    progressed = progressed.element,
                                    completedSnapshot = false,
                                )
                            }
                        // A catch-up page holding records at or below the requested position means the server ignored it.
                        if (catchUp && snapshot.entities.any { it.serverSeq <= sinceMs }) {
                            logger.info(TAG) { "Collection sync server ignores snapshot since; catching up by pull" }
                            return PullOutcome(
                                progressed = progressed.element,
                                completedSnapshot = false,
                                requiresFullSnapshot = true,
                            )
                        }
                        // highestSeq is taken once, from the first page, and stays fixed for the
                        // rest of the run.
                        if (highestSeq.element == null) {
                            highestSeq.element = snapshot.highestServerSeq
                            highestServerSeqSeen = max(highestServerSeqSeen ?: 0L, snapshot.highestServerSeq)
                        }
                        if (snapshot.entities.isEmpty() && !snapshot.hasMore) break

                        val pageForeignCount = countForeignRecords(snapshot.entities)
                        restoreProgress.onPageFetched(pageForeignCount)
                        fetchedCount.element += pageForeignCount

                        val knownTotal =
                            if (sinceSeq != null) {
                                fetchPendingCount(highestSeq.element)
                            } else {
                                null
                            }
                        if (sinceSeq != null && knownTotal != null) {
                            // For example, sinceSeq 1000, fetched 300 and a pending count of 50
                            // give 750; the clamp keeps over-fetching from turning the first term
                            // negative.
                            val remainingBacklog = (sinceSeq - fetchedCount.element).coerceAtLeast(0L) + knownTotal
                            restoreProgress.setEstimatedRemaining(remainingBacklog)
                        }
                        publishDebugStatus(
                            Phase.PULLING,
                            pageLabel = RestoreProgressLabels.describeRestoreProgress(
                                snapshot.entities.map { it.entityType },
                                snapshot.entities.size,
                            ),
                            highestServerSeqSeen = highestSeq.element,
                        )
                        // Prefetch the next page while this one is being applied.
                        if (snapshot.hasMore) {
                            // Cursor values are captured before the async fetch so the prefetch
                            // uses this page's position.
                            val precomputedAfterType = snapshot.afterType
                            val precomputedAfterKey = snapshot.afterKey
                            nextSnapshot =
                                scope.async {
                                    runCatching {
                                        fetchSnapshotPage(
                                            sinceMs,
                                            precomputedAfterType,
                                            precomputedAfterKey,
                                            laterPageLabel,
                                        )
                                    }
                                }
                        }
                        if (recordApplier.applyPulledRecords(snapshot.entities)) {
                            progressed.element = true
                        }
                        maxSeq.element = max(maxSeq.element, snapshot.entities.maxOfOrNull { it.serverSeq } ?: 0L)
                        afterType.element = snapshot.afterType
                        afterKey.element = snapshot.afterKey
                        if (!snapshot.hasMore) break
                    }
                    nextSnapshot?.cancel()
                    nextSnapshot = null
                    // A maxSeq of zero means no record with a seq was applied, so the cursor is
                    // left as it was.
                    if (maxSeq.element > 0L) {
                        // The cursor never passes the highest seq reported on the first page; for
                        // example, highest 500 and applied max 520 give 500.
                        val confirmedCursorMs = min(highestSeq.element, maxSeq.element)
                        // Only a full restore clears the stored cursor before writing the
                        // confirmed one; catch-up keeps it.
                        if (!catchUp) cursorStore.setCursorMs(0L)
                        cursorStore.setCursorMsMonotonic(confirmedCursorMs)
                    }
                    refreshStatus(updateCursorByPull = catchUp, updateCursorBySnapshot = true)
                    PullOutcome(progressed = progressed.element, completedSnapshot = true)
                } catch (t: Throwable) {
                    // Cancels any in-flight prefetch so it does not outlive a failed run.
                    nextSnapshot?.cancel()
                    throw t
                }
            return outcome
        }
    }

    companion object {
        private const val TAG = "CollectionSyncOrchestrator"
    }
}

package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionCoverageResponse
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.SyncSizeEstimator

/**
 * Reconciles local totals against the server's accepted totals to detect and
 * correct digest divergence, missed inbound deltas, and outbound gaps where
 * the local store has ahead-of-server data.
 *
 * Call [syncWithFilter] to run a full reconcile pass. The inbound and outbound
 * parts are done by [healInbound] and [healOutbound].
 */
class CollectionCoverageHealer(
    private val store: SavedFilterReconciler,
    private val remoteApi: SyncSizeEstimator,
    private val keyApi: CollectionBackupSync,
    private val cursorStore: CollectionInboundRepairPlanner,
    private val notifier: CollectionInboundApplyEngine
) {

    /**
     * Runs a full coverage heal: inbound probe/repair, key diff reconcile,
     * local-vs-server scratch scan, and finally outbound coverage key repair.
     *
     * The return value is `true` if any of the steps healed something.
     *
     * @param syncStore the abstract sync store providing cursor/counter access.
     * @param tracker heal tracker for per-key cooldowns.
     * @param probeBlockers when true, probes for blocked inbound rows.
     * @return `true` if any heal action occurred.
     */
    suspend fun syncWithFilter(
        syncStore: CollectionSyncStore,
        tracker: CollectionHealTracker,
        probeBlockers: Boolean
    ): Boolean {
        // The cooldown set is read once, before any heal runs, and only the key-diff reconcile
        // uses this copy. The outbound loop reads the cooldowns again for each key.
        val cooldownKeys = tracker.coolingKeys()
        val inboundHeal = healInbound(syncStore, probeBlockers)

        // Reconcile keys against the server seqs
        val serverSeqs = syncStore.getServerSeqs()
        val keyHealed = serverSeqs?.let {
            store.reconcileKeyDiff(it, cooldownKeys)
        } ?: false

        // Saved-filter local-vs-server scratch scan
        val scratchHealed = serverSeqs?.get("saved_filter")?.let { serverCount ->
            val lastApplied = syncStore.getCursorMs()
            // If there is no latest seq, Long.MAX_VALUE makes the catch-up check fail for any real
            // cursor, so the scratch scan is skipped.
            val latestSeq = syncStore.getLatestSeq()
            // Only do scratch scan when inbound is caught up
            if (lastApplied >= (latestSeq ?: Long.MAX_VALUE)) {
                val localCounts = remoteApi.countRowsByTable()
                // A table missing from the local counts gives null, which never equals the server
                // count, so the reconcile still runs.
                val localCount = localCounts["saved_filter"]
                if (localCount != serverCount) {
                    syncStore.runWithLock("saved-filter collisions") {
                        store.reconcileSavedFilterSet()
                    }
                } else {
                    false
                }
            } else {
                false
            }
        } ?: false

        // Outbound coverage key repair
        val outboundHealed = healOutbound(syncStore, tracker)

        // Every step has already run by this point, so the short-circuit here cannot skip any
        // heal.
        return inboundHeal || keyHealed || scratchHealed || outboundHealed
    }

    // ------------------------------------------------------------------
    // Inbound repair
    // ------------------------------------------------------------------

    suspend fun healInbound(
        syncStore: CollectionSyncStore,
        probeBlockers: Boolean
    ): Boolean {
        val latestSeq = syncStore.getLatestSeq()
        syncStore.markApplied(
            if (probeBlockers) "inbound repair · probe blockers"
            else "inbound repair · skip probe (not at head)",
            latestSeq
        )

        var healedAny = false

        if (probeBlockers) {
            val blockedScan = cursorStore.planBlockedRows()
            if (blockedScan.records.isNotEmpty() || blockedScan.terminalRefs.isNotEmpty()) {
                syncStore.markApplied(
                    "inbound probe · fetched ${blockedScan.records.size} · terminal ${blockedScan.terminalRefs.size}",
                    latestSeq
                )
            }

            if (blockedScan.records.isNotEmpty()) {
                // The apply call comes first so it always runs, even once healedAny is already
                // true.
                healedAny = notifier.applyRecords(blockedScan.records) || healedAny
                notifier.retryAndReport()
            }

            if (blockedScan.terminalRefs.isNotEmpty()) {
                notifier.unblockAndCount(blockedScan.terminalRefs)
            }
        }

        syncStore.markApplied("inbound coverage heal", latestSeq)

        // The digest repair always runs, whether or not blockers were probed, and it reads the
        // cursor only after the probe has applied its records.
        return cursorStore.planDigestRepair(syncStore.getCursorMs())
            .let { result ->
                healedAny = healedAny || result
                healedAny
            }
    }

    // ------------------------------------------------------------------
    // Outbound coverage key repair loop
    // ------------------------------------------------------------------

    /**
     * Iterates over keys where the local store has more rows than the server,
     * applying heals with cooldown enforcement and resetting coverage when a
     * heal reports complete coverage.
     *
     * @return `true` if any heal converged.
     */
    suspend fun healOutbound(
        syncStore: CollectionSyncStore,
        tracker: CollectionHealTracker
    ): Boolean {
        syncStore.markApplied("outbound coverage")

        val coverage = syncStore.getCoverage() ?: return false
        val localRows = remoteApi.countRowsByTable()

        // Identify keys where local > server
        val keysWithExcess = localRows.filter { (key, localCount) ->
            val serverCount = coverage.counts[key] ?: 0L
            localCount > serverCount
        }.keys

        if (keysWithExcess.isEmpty()) return false

        var healedAny = false
        var coverageHealed = false

        // Gather live keys per key with excess rows
        val liveKeysByBucket = mutableMapOf<String, List<String>>()
        var totalOutboundCount = 0L

        for (key in keysWithExcess) {
            if (key in tracker.coolingKeys()) {
                val remaining = tracker.remainingCooldownMs(key)
                // Integer division rounds down, so 1500 ms shows as 1s, and anything under 1000 ms
                // is raised to 1s.
                val remainingSec = (remaining / 1000L).coerceAtLeast(1L)
                syncStore.markApplied(
                    "heal cooldown · $key · ${remainingSec}s",
                    coverage.highestServerSeq
                )
                continue
            }

            val liveKeys = store.getLiveKeys(key)
            // A key with no live keys is left out of the repair loop and adds nothing to the
            // total.
            if (liveKeys.isNotEmpty()) {
                liveKeysByBucket[key] = liveKeys
                totalOutboundCount += liveKeys.size
            }
        }

        // This is the sum of live keys across the buckets not on cooldown, for example 3 + 2 = 5.
        // It is 0 when every key was skipped.
        syncStore.setCursorMs(totalOutboundCount)

        for ((key, liveKeys) in liveKeysByBucket) {
            val serverCount = coverage.counts[key] ?: 0L
            val localCount = localRows[key] ?: 0L

            syncStore.markApplied(
                "outbound key-diff · $key · extras=${liveKeys.size} local=$localCount server=$serverCount",
                coverage.highestServerSeq
            )

            // Saved filters are reconciled as a set. Other keys have stale meta pruned and their
            // source instance re-synced under the lock.
            if (key == "saved_filter") {
                val capture = store.reconcileSavedFilters()
                syncStore.setRetryCount(liveKeys.size)
                if (capture.capturedKeys.isNotEmpty() && syncStore.isCoverageComplete()) {
                    coverageHealed = true
                }
            } else {
                // Prune stale meta and sync the source instance
                store.pruneStaleMeta(key, liveKeys)
                syncStore.runWithLock("heal sweep") {
                    keyApi.syncSourceInstance(key)
                }
                syncStore.setRetryCount(liveKeys.size)
                if (syncStore.isCoverageComplete()) {
                    coverageHealed = true
                }
            }

            // Record convergence state
            val beforeIds = liveKeys
            // The live keys are re-read after the heal so the tracker can compare the sets before
            // and after.
            val afterIds = store.getLiveKeys(key)
            syncStore.markApplied(
                "outbound key-diff · $key · extras=${afterIds.size} local=$localCount server=$serverCount",
                coverage.highestServerSeq
            )
            // Both fingerprints reuse the counts taken before the heal, so they differ only in the
            // live-key set.
            val beforeFingerprint = buildFingerprint(localCount, serverCount, beforeIds)
            val afterFingerprint = buildFingerprint(localCount, serverCount, afterIds)
            val outcome = tracker.recordHeal(
                key = key,
                expected = beforeFingerprint,
                value = afterFingerprint,
                converged = afterIds.size < beforeIds.size,
                differing = liveKeys.size
            )
            val cooldownMs = outcome.cooldownStartedMs
            if (cooldownMs != null) {
                syncStore.markApplied("heal cooldown · $key · ${cooldownMs / 1000}s")
            }
            if (outcome.converged) healedAny = true
        }

        // Coverage is reset once, after every bucket has been processed.
        if (coverageHealed) {
            syncStore.resetCoverage()
        }
        return healedAny
    }

    private fun buildFingerprint(localCount: Long, serverCount: Long, liveKeys: List<String>): String {
        // Sorting makes the hash independent of key order, for example "5|3|<hash of a,b,c>".
        return "$localCount|$serverCount|${liveKeys.sorted().joinToString(",").hashCode()}"
    }
}

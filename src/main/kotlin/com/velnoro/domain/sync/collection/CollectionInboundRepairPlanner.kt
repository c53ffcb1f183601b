/*
 * Finds and repairs gaps between the server's collection and local sync state. planDigestRepair
 * compares the server digest's per-type counts with local rows plus pending inbox rows. For each
 * type short on the local side, it pages through server keys, fetches keys found in neither sync
 * metadata nor the inbox, and applies them through the record applier. planBlockedRows separately
 * fetches the parents that inbox rows are blocked on and reports which of those parents can never
 * arrive. Fetch failures are logged and skipped rather than thrown.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.data.room.daos.SyncInboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.data.sync.SyncSizeEstimator
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors
import kotlin.coroutines.cancellation.CancellationException

class CollectionInboundRepairPlanner(
    private val platformCollection: CollectionSyncClient,
    private val dataSync: SyncSizeEstimator,
    private val syncMetaDao: SyncMetaDao,
    private val syncInboxDao: SyncInboxDao,
    private val recordRepairer: RecordApplier,
    private val logger: Logger2,
    private val config: RepairPlannerConfig = RepairPlannerConfig(),
) {
    suspend fun planDigestRepair(localHighestSeq: Long?): Boolean {
        val digest = platformCollection.fetchDigest().getOrElse { error ->
            CollectionSyncErrors.logFailure(logger, TAG, "digest", error)
            return false
        }
        // Counts are compared only when the server's highest sequence is not beyond the local one;
        // a null local sequence always proceeds to the comparison.
        if (localHighestSeq != null && digest.highestServerSeq > localHighestSeq) return false
        val localCounts = dataSync.countRowsByTable()
        val pendingCounts = syncInboxDao.countsByEntityType().associate { it.entityType to it.count }
        var repaired = false
        val countsToCheck = LinkedHashMap<String, Long>()
        for ((type, serverCount) in digest.counts) {
            // For example, a server count of 10 against 7 local rows and 2 pending inbox rows
            // gives 9, so that type is probed. Types absent from the digest are never checked.
            val totalLocal = (localCounts[type] ?: 0L) + (pendingCounts[type] ?: 0L)
            if (serverCount > totalLocal) countsToCheck[type] = serverCount
        }
        for (type in countsToCheck.keys) {
            // The probe is written before `||` so that every type is probed even after an earlier
            // one has already repaired something.
            repaired = probeTypeKeys(type) || repaired
        }
        return repaired
    }

    suspend fun planBlockedRows(): BlockedParentProbe {
        val blockedRows = syncInboxDao.blockedRowsAwaitingProbe(config.healRowLimit)
        if (blockedRows.isEmpty()) return BlockedParentProbe()
        // Rows missing either the blocking type or key are ignored, and duplicates are collapsed
        // before the limit, so the limit counts distinct parents.
        val blockers = blockedRows
            .mapNotNull { row ->
                val blockedType = row.blockedOnType ?: return@mapNotNull null
                val blockedKey = row.blockedOnKey ?: return@mapNotNull null
                EntityRef(blockedType, blockedKey)
            }
            .distinct()
            .take(config.healBlockerLimit)
        if (blockers.isEmpty()) return BlockedParentProbe()
        val records = ArrayList<EntityRecord>()
        val terminalBlockers = linkedSetOf<EntityRef>()
        // The batch size is clamped to at least 1 because chunked throws on a size of zero or
        // less.
        for (chunk in blockers.chunked(config.fetchBatchSize.coerceAtLeast(1))) {
            val fetch = platformCollection.fetchEntities(chunk.map { CollectionEntityKey(it.entityType, it.entityKey) })
                .getOrElse { error ->
                    CollectionSyncErrors.logFailure(logger, TAG, "probe-fetch", error)
                    // A failed chunk is skipped, so its blockers appear neither in the records nor
                    // in the terminal list.
                    continue
                }
            val returned = fetch.entities.mapTo(hashSetOf()) { record -> EntityRef(record.entityType, record.entityKey) }
            records += fetch.entities
            // A blocker is terminal when the server returns it marked deleted or does not return
            // it at all. Deleted records are still included in the returned records.
            fetch.entities.filter { it.deleted }.forEach { terminalBlockers += EntityRef(it.entityType, it.entityKey) }
            for (blocker in chunk) {
                if (blocker !in returned) {
                    terminalBlockers += blocker
                }
            }
        }
        return BlockedParentProbe(records, terminalBlockers.toList())
    }

    private suspend fun probeTypeKeys(entityType: String): Boolean {
        val inboxKeys = syncInboxDao.keysForType(entityType).toHashSet()
        var cursor: String? = null
        var repaired = false
        while (true) {
            // The page size is clamped to the range 1 to 1000.
            val page = platformCollection.fetchKeys(entityType, cursor, config.keysPageSize.coerceIn(1, 1000))
                .getOrElse { error ->
                    CollectionSyncErrors.logFailure(logger, TAG, "keys", error)
                    // On a key-fetch failure, whatever has already been repaired for this type is
                    // still reported.
                    return repaired
                }
            if (page.keys.isEmpty()) break

            // Inbox keys are loaded once before paging. Meta rows are looked up per key.
            val missing = page.keys.filter { key ->
                syncMetaDao.find(entityType, key) == null && key !in inboxKeys
            }
            if (missing.isNotEmpty()) {
                repaired = fetchEntitiesByKeys(entityType, missing) || repaired
            }
            // The last key of this page becomes the cursor for the next request.
            cursor = page.keys.last()
            if (!page.hasMore) break
        }
        return repaired
    }

    private suspend fun fetchEntitiesByKeys(entityType: String, keys: List<String>): Boolean {
        var repaired = false
        for (chunk in keys.chunked(config.fetchBatchSize.coerceAtLeast(1))) {
            val entities = platformCollection.fetchEntities(chunk.map { key -> CollectionEntityKey(entityType, key) })
                .getOrElse { error ->
                    CollectionSyncErrors.logFailure(logger, TAG, "fetch", error)
                    continue
                }
            if (entities.entities.isNotEmpty()) {
                if (repairMalformedRecords(entities.entities)) {
                    repaired = true
                }
            }
        }
        return repaired
    }

    private suspend fun repairMalformedRecords(records: List<EntityRecord>): Boolean = recordRepairer.runGuarded(false) {
        var repaired = false
        var remaining = records
        // Deferred records are retried until a pass defers every remaining record.
        while (remaining.isNotEmpty()) {
            val deferred = ArrayList<EntityRecord>()
            var appliedThisPass = false
            for (record in remaining) {
                // Each record is applied independently. A record that throws is logged and
                // dropped, not retried.
                runCatching { recordRepairer.applyRecord(record) }
                    .onSuccess { outcome ->
                        when (outcome) {
                            ApplyOutcome.Applied -> {
                                repaired = true
                                appliedThisPass = true
                            }

                            is ApplyOutcome.Deferred -> deferred += record
                            ApplyOutcome.RejectedByLww -> Unit
                        }
                    }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        logger.w(TAG, error) { "Collection inbound repair skipped malformed record ${record.entityType}/${record.entityKey}" }
                    }
            }
            // For example, with 3 records where 1 applies and 2 defer, the next pass retries the
            // 2. If both defer again, the loop stops. Records rejected by LWW are never retried.
            if (deferred.size == remaining.size) break
            remaining = deferred
        }
        repaired
    }

    private companion object {
        private const val TAG = "CollectionInboundRepairPlanner"
    }
}

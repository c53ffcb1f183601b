/*
 * Applies inbound collection sync records to local storage and keeps records that cannot be
 * applied yet in a durable inbox for later retry. Each batch merges retryable inbox rows with the
 * new records, sorts them with EntityReferenceResolver and splits them into runs that share a rank
 * and deleted flag. Each run goes through the write gate, inside a writer connection when a
 * database is given, and is retried in passes until it settles or stops making progress. Leftovers
 * are upserted into the inbox, settled rows are deleted, matching rows are unblocked, the inbox is
 * trimmed to its cap, and health is reported. The watermark moves only after all runs finish, and
 * only when a sequence is supplied.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.useWriterConnection
import com.velnoro.p3.data.room.daos.SyncInboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SyncInboxEntity
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.time.Clock

/**
 * With a null database, each run executes directly with no writer connection. With a null
 * onEntityApplied, reconcileMetaEntries does nothing at all.
 */
class CollectionInboundApplyEngine(
    internal val inboxDao: SyncInboxDao,
    private val metaDao: SyncMetaDao,
    internal val writeGate: RecordApplier,
    private val cursor: CollectionSyncCursor,
    internal val reporter: CollectionSyncHealthMonitor,
    internal val logger: Logger2,
    private val config: CollectionInboundApplyConfig = CollectionInboundApplyConfig(),
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val database: AppDatabase? = null,
    /** Notified with the entity type and key when a record is applied or released. */
    private val onEntityApplied: ((entityType: String, entityKey: String) -> Unit)? = null
) {
    // Signature of the last deferred set that logDeferred warned about. It persists across calls
    // so that the same blocked set is not logged again on every retry.
    private var lastBlockedSummary: String? = null

    /** Applies records together with retryable inbox rows; does not advance the watermark. */
    suspend fun applyRecords(records: List<EntityRecord>): Boolean =
        applyBatch(records = records, upToSeq = null)

    // Delegates to the gate's eligibility check and applies nothing.
    suspend fun awaitWriteGate(): Boolean = writeGate.isEligible()

    /** Applies records, then advances the watermark to [upToSeq]. */
    suspend fun applyRecordsAt(
        records: List<EntityRecord>,
        upToSeq: Long
    ): Boolean = applyBatch(records = records, upToSeq = upToSeq)

    /** Count of non-terminal rows still waiting in the durable inbox. */
    suspend fun actionableCount(): Int = inboxDao.actionableCount(config.maxRetryAttempts)

    // Despite the name, each entity type maps to its list of keys rather than a count. This takes
    // one keysForType query per type.
    suspend fun countsByEntityType(): Map<String, List<String>> = inboxDao
        .countsByEntityType()
        .associate { it.entityType to inboxDao.keysForType(it.entityType) }

    suspend fun keysForType(entityType: String): List<String> =
        inboxDao.keysForType(entityType)

    // The retry cap is passed as the threshold, and each entity type the DAO returns maps to its
    // count.
    suspend fun terminalCountsByEntityType(): Map<String, Long> = inboxDao
        .terminalCountsByEntityType(config.maxRetryAttempts)
        .associate { it.entityType to it.count }

    /** Retries pending inbox rows if any are retryable; otherwise only reports health. */
    suspend fun retryAndReport(): Boolean =
        if (inboxDao.retryable(config.maxRetryAttempts, 1).isNotEmpty()) {
            // The probe above fetches at most one row, only to test whether any exist. applyBatch
            // then loads up to retryBatchLimit rows itself.
            applyBatch(records = emptyList(), upToSeq = null)
        } else {
            // With nothing to retry, blocked rows can still remain, and they are reported as a
            // stalled apply.
            val blockedRows = inboxDao.actionableBlockedCount()
            reporter.evaluateHealth(
                hasStalledApply = blockedRows > 0
            )
            // Nothing was applied on this path.
            false
        }

    /**
     * Writes a deleted meta tombstone for each absent parent that still blocks
     * inbox rows and returns the number of rows released.
     */
    suspend fun unblockAndCount(missingEntities: List<EntityRef>): Int {
        var recovered = 0
        for (ref in missingEntities) {
            // These are rows whose recorded block matches this parent's type and key.
            val unblocked = inboxDao.findBlockedOn(ref.entityType, ref.entityKey)
            if (unblocked.isEmpty()) continue

            // Only a parent that gets a new tombstone counts, so calling again for the same
            // parents adds nothing.
            if (!recordMetaIfNew(ref)) {
                // A delete tombstone already exists for this parent.
                continue
            }
            // This counts rows, not parents. For example, two parents blocking 3 and 2 rows give
            // 5.
            recovered += unblocked.size
            // Each released row is notified, but the rows stay in the inbox; this method deletes
            // nothing from it.
            unblocked.forEach { notifyApplied(it.entityType, it.entityKey) }
        }
        if (recovered > 0) {
            // The sample lists the first five requested parents, which may include parents that
            // were skipped.
            val sample = missingEntities.take(5).joinToString { "${it.entityType}/${it.entityKey}" }
            logger.warn("CollectionInboundApplyEngine") {
                "Collection sync quarantined $recovered orphan inbox row(s) behind " +
                    "${missingEntities.size} absent parent(s). sample=$sample"
            }
        }
        val blockedRows = inboxDao.actionableBlockedCount()
        reporter.evaluateHealth(
            hasStalledApply = blockedRows > 0
        )
        return recovered
    }

    /**
     * Writes a deleted meta tombstone for [ref]. Returns false when a
     * tombstone already exists.
     */
    private suspend fun recordMetaIfNew(ref: EntityRef): Boolean {
        val present = metaDao.find(ref.entityType, ref.entityKey)
        if (present?.deleted == true) return false
        // An existing non-deleted meta row is replaced by this tombstone through the upsert.
        metaDao.upsert(
            SyncMetaEntity(
                entityType = ref.entityType,
                entityKey = ref.entityKey,
                updatedAtMs = 0,
                writerDeviceId = "",
                deleted = true
            )
        )
        return true
    }

    internal suspend fun unblockByKeys(entityKeys: Set<String>) {
        // An empty set makes no DAO call.
        if (entityKeys.isEmpty()) return
        // Chunking keeps each IN list within the chunk size. For example, 1200 keys with a chunk
        // size of 500 give three calls of 500, 500 and 200. Only keys are sent, with no entity
        // type.
        entityKeys.toList().chunked(config.sqliteInChunkSize).forEach { chunk ->
            inboxDao.unblockByKeys(chunk)
        }
    }

    /** Safe notification wrapper: fires [onEntityApplied] if one was provided. */
    private fun notifyApplied(entityType: String, entityKey: String) {
        onEntityApplied?.invoke(entityType, entityKey)
    }

    private suspend fun applyBatch(
        records: List<EntityRecord>,
        upToSeq: Long?
    ): Boolean {
        // Retry rows are loaded on every call, so even a call with no new records drains up to
        // retryBatchLimit rows.
        val retryableRows = inboxDao.retryable(
            maxAttempts = config.maxRetryAttempts,
            limit = config.retryBatchLimit
        )
        // Retried rows and new records are ordered together before applying.
        val pending = normalizeBatch(
            retryableRows.map(EntityRecordMapper::toEntityRecord) + records
        )
        var appliedAny = false
        // Only adjacent records with an equal key pair share a group. For example, a sorted list
        // of A(rank 0, live), B(rank 0, live), C(rank 1, live) and D(rank 1, deleted) gives three
        // groups, each with its own guarded write.
        val groups = pending.groupConsecutive { EntityReferenceResolver.rankOf(it.entityType) to it.deleted }
        // With nothing pending, the inbox is still trimmed and health is still reported.
        if (groups.isEmpty()) {
            evictOverflow()
            val blockedRows = inboxDao.actionableBlockedCount()
            reporter.evaluateHealth(
                hasStalledApply = blockedRows > 0
            )
        } else for (group in groups) {
            // A false result from the guarded call leaves appliedAny unchanged, so one refused
            // group does not hide success in another.
            val appliedGroup = writeGate.runGuarded(false) {
                runWritable {
                    val result = applyEntityRecords(group)
                    // Deferred rows are upserted before settled rows are deleted and before
                    // eviction, so the cap check below counts the newly deferred rows.
                    upsertDeferredRecords(result.deferred)
                    reconcileMetaEntries(result.deferred)
                    deleteInboxBySeqs(result.settledSeqs)
                    // This runs after applying so that rows waiting on keys settled in this group
                    // can be retried later.
                    unblockByKeys(result.appliedKeys)
                    evictOverflow()
                    val blockedRows = inboxDao.actionableBlockedCount()
                    logDeferred(result.deferred)
                    reporter.evaluateHealth(
                        receiverRunning = false,
                        hasStalledApply = blockedRows > 0
                    )
                    result.appliedAny
                }
            }
            if (appliedGroup) appliedAny = true
        }
        // The watermark advances even when no group applied anything.
        upToSeq?.let { cursor.advanceWatermark(it) }
        return appliedAny
    }

    // appliedAny is set only by Applied outcomes. appliedKeys and settledSeqs also include records
    // rejected by LWW.
    internal data class ApplyRetryResult(
        val appliedAny: Boolean,
        val appliedKeys: Set<String>,
        val deferred: List<DeferredApply>,
        val settledSeqs: List<Long>
    )

    // Each pass retries what the previous pass deferred, because a record applied earlier in a
    // pass can satisfy a later one's missing reference.
    internal suspend fun applyEntityRecords(records: List<EntityRecord>): ApplyRetryResult {
        var pending = records
        var appliedAny = false
        val appliedKeys = mutableSetOf<String>()
        val settledSeqs = mutableListOf<Long>()
        while (pending.isNotEmpty()) {
            val nextPass = mutableListOf<DeferredApply>()
            var appliedInPass = false
            pending.forEach { record ->
                val outcome = try {
                    writeGate.applyRecord(record)
                } catch (caught: Throwable) {
                    // Cancellation is rethrown so the coroutine still stops; any other failure
                    // defers the record.
                    if (caught is CancellationException) throw caught
                    logger.errorWithThrowable("CollectionInboundApplyEngine", caught) {
                        "Collection sync deferred failed remote record " +
                            "${record.entityType}/${record.entityKey} at server_seq=${record.serverSeq}"
                    }
                    // The empty missing list means the upserted inbox row gets no block.
                    nextPass += DeferredApply(record, emptyList())
                    return@forEach
                }
                when (outcome) {
                    ApplyOutcome.Applied -> {
                        appliedAny = true
                        appliedInPass = true
                        appliedKeys += record.entityKey
                        notifyApplied(record.entityType, record.entityKey)
                        settledSeqs += record.serverSeq
                    }
                    is ApplyOutcome.Deferred ->
                        nextPass += DeferredApply(record, outcome.missingRefs)
                    // An LWW rejection counts as progress and settles the record, so it leaves the
                    // inbox, but it does not set appliedAny.
                    ApplyOutcome.RejectedByLww -> {
                        appliedInPass = true
                        appliedKeys += record.entityKey
                        notifyApplied(record.entityType, record.entityKey)
                        settledSeqs += record.serverSeq
                    }
                }
            }
            // A pass with no progress ends the loop. For example, 3 pending where 1 applies and 2
            // defer leads to a second pass; if both defer again, those 2 are returned.
            if (nextPass.size == pending.size) {
                return ApplyRetryResult(appliedAny, appliedKeys, nextPass, settledSeqs)
            }
            pending = nextPass.map(DeferredApply::record)
        }
        /**
         * Every record settled, so nothing is deferred.
         */
        return ApplyRetryResult(appliedAny, appliedKeys, emptyList(), settledSeqs)
    }

    /**
     * Upserts deferred records into the inbox, keeping the existing row's
     * receive time and first-deferral time and counting the attempt.
     */
    internal suspend fun upsertDeferredRecords(records: List<DeferredApply>) {
        if (records.isEmpty()) return
        val now = clock()
        // Existing rows are fetched by server sequence in chunks so their history can be kept.
        val existingBySeq = records
            .map { it.record.serverSeq }
            .chunked(config.sqliteInChunkSize)
            .flatMap { inboxDao.findByServerSeqs(it) }
            .associateBy { it.serverSeq }
        inboxDao.upsertAll(
            records.map { deferred ->
                val existing = existingBySeq[deferred.record.serverSeq]
                // Only the first missing reference is recorded as the block.
                val firstMissing = deferred.missingRefs.firstOrNull()
                // An existing attemptCount of 2 becomes 3, and a new row starts at 1. A stored
                // firstDeferredAtMs that is zero or negative is replaced with now.
                SyncInboxEntity(
                    serverSeq = deferred.record.serverSeq,
                    entityType = deferred.record.entityType,
                    entityKey = deferred.record.entityKey,
                    payloadJson = deferred.record.payloadJson,
                    deleted = deferred.record.deleted,
                    updatedAtMs = deferred.record.updatedAtMs,
                    writerDeviceId = deferred.record.writerDeviceId,
                    receivedAtMs = existing?.receivedAtMs ?: now,
                    blockedOnType = firstMissing?.entityType,
                    blockedOnKey = firstMissing?.entityKey,
                    attemptCount = (existing?.attemptCount ?: 0) + 1,
                    firstDeferredAtMs = existing?.firstDeferredAtMs?.takeIf { it > 0 } ?: now
                )
            }
        )
    }

    /**
     * Notifies [onEntityApplied] for deferred records whose missing parent
     * already has a deleted meta row.
     */
    internal suspend fun reconcileMetaEntries(records: List<DeferredApply>) {
        // Notification is this method's only effect, so without a callback it exits before any
        // query.
        if (onEntityApplied == null) return
        // Records are grouped by their first missing reference, and records with no reference are
        // dropped. If nothing remains, the method exits.
        val settled = records
            .mapNotNull { deferred -> deferred.missingRefs.firstOrNull()?.let { it to deferred.record } }
            .groupBy({ it.first }, { it.second })
            .takeIf(Map<*, *>::isNotEmpty)
            ?: return
        // Meta rows are looked up per entity type in chunks, and only deleted ones count as
        // settled parents.
        val deletedParents = settled.keys
            .groupBy(EntityRef::entityType, EntityRef::entityKey)
            .flatMap { (entityType, entityKeys) ->
                entityKeys
                    .distinct()
                    .chunked(config.sqliteInChunkSize)
                    .flatMap { chunk -> metaDao.findAll(entityType, chunk) }
                    .filter(SyncMetaEntity::deleted)
                    .map { EntityRef(entityType, it.entityKey) }
            }
            .toSet()
        // Matching records are notified but stay in the inbox.
        for ((ref, settledRecords) in settled) {
            if (ref in deletedParents) {
                settledRecords.forEach { notifyApplied(it.entityType, it.entityKey) }
            }
        }
    }

    internal suspend fun deleteInboxBySeqs(serverSeqs: List<Long>) {
        // An empty list makes no DAO call.
        serverSeqs.chunked(config.sqliteInChunkSize).forEach { chunk ->
            inboxDao.deleteByServerSeqs(chunk)
        }
    }

    /** Removes blocked rows, and their meta entries, beyond the inbox cap. */
    internal suspend fun evictOverflow() {
        // For example, 1050 rows with a cap of 1000 ask for 50 rows. If the DAO returns fewer, the
        // inbox stays above the cap.
        val overflow = inboxDao.count() - config.maxInboxRows
        if (overflow <= 0) return
        val evicted = inboxDao.blockedRowsForEviction(overflow)
        if (evicted.isEmpty()) return
        // Meta rows for the evicted entities are deleted before their inbox rows.
        deleteMetaForEntities(evicted)
        val removed = evicted.map { it.serverSeq }
            .chunked(config.sqliteInChunkSize)
            .sumOf { chunk -> inboxDao.deleteByServerSeqs(chunk) }
        if (removed > 0) {
            logger.warn("CollectionInboundApplyEngine") {
                "Collection sync inbox exceeded ${config.maxInboxRows}; evicted $removed blocked row(s)"
            }
        }
    }

    private suspend fun deleteMetaForEntities(rows: List<SyncInboxEntity>) {
        // This makes one delete call per row.
        rows.forEach { row -> metaDao.delete(row.entityType, row.entityKey) }
    }

    /** Sorts the batch into apply order. */
    private fun normalizeBatch(records: List<EntityRecord>): List<EntityRecord> =
        EntityReferenceResolver.sortForRestore(records)

    /** Splits the list into runs of consecutive records that share the same key. */
    private fun <K> List<EntityRecord>.groupConsecutive(key: (EntityRecord) -> K): List<List<EntityRecord>> {
        val groups = mutableListOf<MutableList<EntityRecord>>()
        // The groups.isNotEmpty() check makes the first record always start a group, even when its
        // key equals the initial null.
        var lastKey: Any? = null
        for (record in this) {
            val recordKey = key(record)
            if (groups.isNotEmpty() && recordKey == lastKey) {
                groups.last().add(record)
                continue
            }
            groups.add(mutableListOf(record))
            lastKey = recordKey
        }
        return groups
    }

    internal fun logDeferred(records: List<DeferredApply>) {
        if (records.isEmpty()) {
            return
        }
        // Sorting makes the signature independent of order. Only the last signature is kept, so
        // two alternating sets are logged every time.
        val signature = records.map { "${it.record.entityType}/${it.record.entityKey}" }
            .sorted()
            .joinToString("|")
        if (signature == lastBlockedSummary) {
            return
        }
        lastBlockedSummary = signature
        // The sample takes the first five records in list order, not sorted order.
        val sample = records.take(5).joinToString { deferred ->
            "${deferred.record.entityType}/${deferred.record.entityKey}@seq=${deferred.record.serverSeq}"
        }
        logger.warn("CollectionInboundApplyEngine") {
            "Collection sync quarantined ${records.size} blocked record(s). sample=$sample"
        }
    }

    private suspend fun <T> runWritable(block: suspend () -> T): T {
        // Without a database, the block runs directly in the caller's context.
        val db = database ?: return block()
        // The start time is taken before the writer connection is requested and passed to
        // WriterWaitLambda.
        val startedAtMs = Clock.System.now().toEpochMilliseconds()
        // Applied rows are written with dirty tracking suppressed, so they are not captured and pushed back.
        return db.useWriterConnection { WriterWaitLambda(startedAtMs, this, block).runSuspend(it) }
    }

    // missingRefs is empty when the apply threw instead of returning Deferred.
    internal data class DeferredApply(
        val record: EntityRecord,
        val missingRefs: List<EntityRef>
    )

    private companion object
}

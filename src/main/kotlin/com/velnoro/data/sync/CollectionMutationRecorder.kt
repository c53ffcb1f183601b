package com.velnoro.data.sync

import androidx.room3.immediateTransaction
import com.velnoro.domain.sync.collection.EntityReferenceResolver
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.useWriterConnection
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncDeadLetterDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.p3.data.room.entities.SyncOutboxEntity
import com.velnoro.p3.logging.Logger2
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

/** Records local collection mutations as sync outbox entries with LWW metadata. */
class CollectionMutationRecorder(
    private val outboxDao: OutboxDao,
    private val syncMetaDao: SyncMetaDao,
    private val collectionSyncTarget: SyncLabel,
    private val syncPolicy: LocalMutationCapture,
    private val database: AppDatabase?,
    private val rebaselineGate: CollectionSyncRebaselineGate?,
    private val deadLetterDao: SyncDeadLetterDao?,
) {
    /**
     * Returns true when the mutation should be captured. recordMutation returns early on false.
     * Inside a nested depth, capture is always refused without asking the policy.
     */
    suspend fun shouldSkipCapture(): Boolean = when {
        isNested() -> false
        syncPolicy.shouldCaptureLocalMutations() -> true
        else -> {
            // When the policy refuses capture, resetCapture runs as a side effect on every check.
            syncPolicy.resetCapture()
            false
        }
    }

    suspend fun isDeleted(entityType: String, entityKey: String): Boolean = syncMetaDao.find(entityType, entityKey)?.deleted ?: false

    suspend fun findMeta(entityType: String, entityKey: String): SyncMetaEntity? = syncMetaDao.find(entityType, entityKey)

    /**
     * Returns the local `updatedAtMs` for a live row that has no pending outbox entry.
     * Returns null when the row is absent, deleted, or still queued in the outbox.
     */
    suspend fun getPendingUpdatedAtMs(entityType: String, entityKey: String): Long? {
        val meta = syncMetaDao.find(entityType, entityKey) ?: return null
        if (meta.deleted) return null
        if (outboxDao.find(entityType, entityKey) != null) return null
        return meta.updatedAtMs
    }

    suspend fun liveKeysWithPrefix(entityType: String, keyPrefix: String): List<String> = syncMetaDao.liveKeysWithPrefix(entityType, keyPrefix)

    suspend fun liveKeysPage(entityType: String, keyPrefix: String, limit: Int): List<String> = syncMetaDao.liveKeysPage(entityType, keyPrefix, limit)

    /** True when a live local row has the same normalized payload fingerprint as [payload]. */
    suspend fun isUnchanged(entityType: String, entityKey: String, payload: String): Boolean {
        val meta = syncMetaDao.find(entityType, entityKey)
        return meta != null && !meta.deleted && meta.payloadHash == SyncPayloadNormalizer.normalizePayload(entityType, payload)
    }

    /**
     * Returns true if the local row is a tombstone that was applied at or after
     * [sinceMs].
     */
    suspend fun isDeletedSince(entityType: String, entityKey: String, sinceMs: Long): Boolean {
        val meta = syncMetaDao.find(entityType, entityKey) ?: return false
        return meta.deleted && sinceMs <= meta.updatedAtMs
    }

    /** Records a mutation from a lazy serializer producing a JSON string. */
    suspend fun recordMutation(
        entityType: String,
        entityKey: String,
        serializePayload: suspend () -> String,
        deleted: Boolean = false,
        updatedAtMs: Long = nowMs(),
    ) {
        if (!shouldSkipCapture()) return
        val rebaselining = rebaselineGate?.shouldWait() ?: false
        // Deletes are never dropped here. Non-deleted writes under SyncContextElement are dropped
        // only while the rebaseline gate says to wait.
        if (!deleted && currentCoroutineContext()[SyncContextElement.Key] != null) {
            // Skip only when the rebaseline gate says we're waiting. Outside the gate window,
            // caller-isolated-from-sync writes still capture.
            if (rebaselining) return
        }
        // While rebaselining, the timestamp is raised to at least now. A caller's 1000 at a clock
        // of 5000 records 5000.
        val effectiveUpdatedAt = if (rebaselining) {
            maxOf(updatedAtMs, nowMs())
        } else {
            updatedAtMs
        }
        recordMutationInTransaction(
            entityType = entityType,
            entityKey = entityKey,
            serializePayload = serializePayload,
            deleted = deleted,
            updatedAtMs = effectiveUpdatedAt,
        )
    }

    /**
     * Records an already-serialized mutation, bypassing the capture policy and
     * sync-context checks of [recordMutation].
     */
    suspend fun recordCapture(
        entityType: String,
        entityKey: String,
        payloadJson: String,
        deleted: Boolean = false,
        updatedAtMs: Long = nowMs(),
    ) {
        // Still subject to dead-letter handling and redundancy checks in applyMutation.
        recordMutationInTransaction(
            entityType = entityType,
            entityKey = entityKey,
            serializePayload = { payloadJson },
            deleted = deleted,
            updatedAtMs = updatedAtMs,
        )
    }

    private suspend fun recordMutationInTransaction(
        entityType: String,
        entityKey: String,
        serializePayload: suspend () -> String,
        deleted: Boolean,
        updatedAtMs: Long,
    ) {
        require(entityType.isNotBlank()) { "entityType must not be blank" }
        require(entityKey.isNotBlank()) { "entityKey must not be blank" }

        // Capture writes go through the writer connection inside an immediate transaction.
        val db = database
        if (db != null) {
            val startedMs = nowMs()
            db.useWriterConnection { tx ->
                val waitedMs = nowMs() - startedMs
                val threshold = SyncCaptureWriterWaitWarnThresholdMs
                if (waitedMs >= threshold) {
                    Logger2.instance.warn(TAG) { "Capture of $entityType waited ${waitedMs}ms for the database writer" }
                }
                // The dead-letter, meta and outbox reads and the two upserts that follow all run
                // in one immediate transaction. Two captures of the same key therefore cannot
                // interleave between a read and its upsert.
                tx.immediateTransaction {
                    applyMutation(entityType, entityKey, serializePayload, deleted, updatedAtMs)
                }
            }
        } else {
            // With no database, the reads and upserts run without any transaction.
            applyMutation(entityType, entityKey, serializePayload, deleted, updatedAtMs)
        }
    }

    private suspend fun applyMutation(
        entityType: String,
        entityKey: String,
        serializePayload: suspend () -> String,
        deleted: Boolean,
        updatedAtMs: Long,
    ) {
        // The payload is serialized before the redundancy checks, so the serializer runs even when
        // the result is discarded.
        val producedPayload = serializePayload()
        val deadLetter = deadLetterDao?.find(entityType, entityKey)
        if (deadLetter != null) {
            val incomingHash = if (deleted) null else SyncPayloadNormalizer.normalizePayload(entityType, producedPayload)
            // A non-deleted payload whose normalized hash matches the dead-lettered one is
            // discarded. Any other mutation, and every delete, clears the dead letter and
            // proceeds.
            if (!deleted && incomingHash == deadLetter.payloadHash) return
            deadLetterDao?.delete(entityType, entityKey)
        }
        val entity = syncMetaDao.find(entityType, entityKey)
        val pending = buildPendingMutation(entityType, entity, producedPayload, deleted, updatedAtMs) ?: return
        val existingOutbox = outboxDao.find(entityType, entityKey)
        // The payload is merged only when both the queued entry and the incoming mutation are
        // live. A delete replaces the queued payload, and a write after a queued delete replaces
        // the delete.
        val payload = if (existingOutbox != null && !deleted && !existingOutbox.deleted) {
            TagLinkMerger.mergeTagLink(
                type = entityType,
                leftJson = existingOutbox.payloadJson,
                rightJson = producedPayload,
            )
        } else {
            producedPayload
        }
        syncMetaDao.upsert(pending.toEntity(entityType, entityKey))
        outboxDao.upsert(
            SyncOutboxEntity(
                id = existingOutbox?.id ?: 0,
                entityType = entityType,
                entityKey = entityKey,
                payloadJson = payload,
                deleted = deleted,
                updatedAtMs = pending.updatedAtMs,
                entityRank = EntityReferenceResolver.rankOf(entityType),
            ),
        )
    }

    /**
     * Decides whether a captured mutation should be persisted, and with what metadata.
     * Returns null when the existing row already has the same deleted/payloadHash
     * signature (a redundant capture).
     */
    private fun buildPendingMutation(
        entityType: String,
        meta: SyncMetaEntity?,
        payloadJson: String,
        deleted: Boolean,
        updatedAtMs: Long,
    ): PendingMutation? {
        val payloadHash = if (deleted) null else SyncPayloadNormalizer.normalizePayload(entityType, payloadJson)
        // For deletes only the deleted flag is compared, so deleting an existing tombstone is a
        // no-op. With no meta row, nothing is ever redundant.
        val sameSignature = meta != null && meta.deleted == deleted && (deleted || meta.payloadHash == payloadHash)
        return if (sameSignature) {
            null
        } else {
            val effectiveUpdatedAt = if (meta == null) {
                updatedAtMs
            } else {
                // Keeps timestamps strictly increasing per key. With a stored 5000, an incoming
                // 4990 becomes 5001, while an incoming 6000 stays 6000. This lets a later local
                // edit outrank the stored one even when the clock has moved back.
                maxOf(updatedAtMs, meta.updatedAtMs + 1)
            }
            PendingMutation(effectiveUpdatedAt, deleted, payloadHash)
        }
    }

    private inner class PendingMutation(
        val updatedAtMs: Long,
        private val deleted: Boolean,
        private val payloadHash: String?,
    ) {
        fun toEntity(entityType: String, entityKey: String): SyncMetaEntity = SyncMetaEntity(
            entityType = entityType,
            entityKey = entityKey,
            updatedAtMs = updatedAtMs,
            writerDeviceId = collectionSyncTarget.label,
            deleted = deleted,
            payloadHash = payloadHash,
        )
    }

    /**
     * Runs [block] in an immediate transaction on the writer connection, or directly
     * when there is no database.
     */
    suspend fun <T> withWriteConnection(block: suspend () -> T): T {
        // With no database, block runs directly with no transaction.
        val db = database ?: return block()
        return db.useWriterConnection { tx ->
            tx.immediateTransaction { block() }
        }
    }

    /** Runs [block] with the nesting depth raised by one. */
    suspend fun <T> withIncrementedDepth(block: suspend () -> T): T = withContext(
        NestingDepthElement(currentIsolationDepth() + 1),
    ) { block() }

    /**
     * Runs [block] under the [SyncContextElement] marker, adding the marker only when
     * it is not already present.
     */
    suspend fun <T> runOffNested(block: suspend () -> T): T = if (currentCoroutineContext()[SyncContextElement.Key] == null) {
        // Reusing an existing marker leaves the outer scope's marker untouched.
        withContext(SyncContextElement()) { block() }
    } else {
        block()
    }

    /** Runs [block] with the nesting depth reset to zero when it is above zero. */
    suspend fun <T> runAtDepth(block: suspend () -> T): T = if (isNested()) {
        // Inside block, shouldSkipCapture no longer treats the call as nested.
        withContext(NestingDepthElement(0)) { block() }
    } else {
        block()
    }

    private suspend fun currentIsolationDepth(): Int {
        // A missing element counts as depth 0.
        val element = currentCoroutineContext()[NestingDepthElement.Key]
        return element?.depth ?: 0
    }

    private suspend fun isNested(): Boolean = currentIsolationDepth() > 0

    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    /** Coroutine context element carrying the nesting depth. */
    private class NestingDepthElement(val depth: Int) :
        AbstractCoroutineContextElement(NestingDepthElement) {
        companion object Key : CoroutineContext.Key<NestingDepthElement>
    }

    private companion object {
        const val TAG = "CollectionMutationRecorder"
    }
}

/** Writer wait, in milliseconds, at or above which a capture logs a warning. */
private const val SyncCaptureWriterWaitWarnThresholdMs: Long = 2_000

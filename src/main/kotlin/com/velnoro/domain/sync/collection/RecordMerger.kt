/*
 * Merges incoming entity records into the local store by checking each record's timestamp and
 * writer device ID against stored sync metadata. It then decides to apply, reject or defer the
 * record. runOnBatch loads metadata for a whole batch into a cache that lives only while its block
 * runs. applyRecord reads that cache through findExisting, which drops the cache once the store's
 * side-write count has moved. Every metadata write goes through saveEntity, which evicts the
 * cached row so that later lookups read the database.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.EntityStore
import com.velnoro.data.sync.RebaselineLocalEdits
import com.velnoro.data.sync.SyncPayloadNormalizer
import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.api.sync.JsonComparer
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import kotlin.time.Clock

/**
 * Last-writer-wins merge engine for collection records.
 *
 * Decides whether to apply, skip, or defer each incoming [EntityRecord]
 * based on comparing timestamps with stored [SyncMetaEntity] rows.
 * Uses writer-device-ID comparison as tiebreak.
 *
 * Clamps timestamps that lie more than five minutes in the future.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
class RecordMerger(
    private val metaDao: SyncMetaDao,
    private val outboxDao: OutboxDao,
    private val transactionRunner: CollectionMutationRecorder,
    private val syncStore: EntityStore,
    private val remote: RebaselineLocalEdits,
) : RecordApplier {
    /**
     * Maps each (entityType, entityKey) to its metadata row. A null value means the key was
     * queried and had no row. sideWritesAtRead is the store's side-write count at load time, used
     * to detect a stale snapshot.
     */
    private class SideWriteSnapshot(
        val rows: HashMap<Pair<String, String>, SyncMetaEntity?>,
        val sideWritesAtRead: Int,
    )

    /**
     * Set only inside runOnBatch's write-connection block and cleared when that block ends.
     */
    private var cache: SideWriteSnapshot? = null

    override suspend fun <T> runGuarded(allow: Boolean, block: suspend () -> T): T =
        syncStore.runGuarded(allow, block)

    override suspend fun <T> runOnBatch(records: List<EntityRecord>, block: suspend () -> T): T =
        transactionRunner.withWriteConnection {
            // A nested batch reuses the outer snapshot without loading its own, so keys found only
            // in the inner batch fall through to metaDao.find.
            if (cache != null) return@withWriteConnection block()

            val rows = HashMap<Pair<String, String>, SyncMetaEntity?>(records.size * 2)
            for ((entityType, keys) in records.groupBy({ it.entityType }, { it.entityKey })) {
                val distinctKeys = keys.distinct()
                // Pre-seeding with null lets absent rows be answered from the cache. For example,
                // with keys a and b where only a has a row, the map ends as a→meta and b→null.
                distinctKeys.forEach { key -> rows[entityType to key] = null }
                // Queries at most 900 keys at a time, so 2000 distinct keys of one type take three
                // queries: 900, 900 and 200.
                distinctKeys.chunked(900).forEach { chunk ->
                    metaDao.findAll(entityType, chunk).forEach { meta ->
                        rows[meta.entityType to meta.entityKey] = meta
                    }
                }
            }

            // The side-write count is captured after loading, so any later side write invalidates
            // this snapshot in findExisting.
            val snapshot = SideWriteSnapshot(rows, syncStore.sideWriteCount())
            cache = snapshot
            try {
                block()
            } finally {
                cache = null
            }
        }

    override suspend fun applyRecord(record: EntityRecord): ApplyOutcome {
        return transactionRunner.withIncrementedDepth {
            // Clamping happens first, so every later comparison and stored row uses the capped
            // timestamp.
            val merged = record.copy(updatedAtMs = clampToFuture(record.updatedAtMs))
            // On a conflicting local edit, the incoming metadata is still stored and
            // applyEntityRecord is still called, yet the outcome is reported as RejectedByLww.
            if (remote.isLocalEditConflicting(merged)) {
                saveEntity(
                    SyncMetaEntity(
                        entityType = merged.entityType,
                        entityKey = merged.entityKey,
                        updatedAtMs = merged.updatedAtMs,
                        writerDeviceId = merged.writerDeviceId,
                        deleted = merged.deleted,
                        payloadHash = if (merged.deleted) {
                            null
                        } else {
                            SyncPayloadNormalizer.normalizePayload(
                                entityType = merged.entityType,
                                payloadJson = merged.payloadJson,
                            )
                        },
                    ),
                )
                syncStore.applyEntityRecord(merged)
                return@withIncrementedDepth ApplyOutcome.RejectedByLww
            }

            // The cache lookup removes the key, so a second record with the same key in one batch
            // reads the database and sees any upsert made for the first.
            val existingMeta = findExisting(merged)
            // Without existing metadata the record counts as new and skips the rejection checks.
            if (existingMeta != null && !isNewerThan(merged, existingMeta)) {
                // An older deletion of a live playlist_position is never rejected here.
                val reviveTombstoneForOutbox = merged.deleted &&
                    !existingMeta.deleted &&
                    merged.entityType == "playlist_position"
                // For types outside the set, every record that is not newer is rejected. For types
                // in the set, it is rejected only when the store already holds the entity in the
                // same deleted state or the outbox holds a pending write for it. Otherwise the
                // older record continues on to be applied.
                val rejectForPendingWrite = merged.entityType !in lexicalSyncEntityTypes ||
                    syncStore.hasMatchingEntity(merged.entityType, merged.entityKey, merged.deleted) ||
                    outboxDao.find(merged.entityType, merged.entityKey) != null
                if (!reviveTombstoneForOutbox && rejectForPendingWrite) {
                    syncStore.applyEntityRecord(merged)
                    return@withIncrementedDepth ApplyOutcome.RejectedByLww
                }
            }

            // For a source_track tombstone that a newer live membership outranks, only the
            // tombstone metadata is stored. The store entity is left untouched, yet the outcome is
            // Applied.
            if (
                merged.deleted &&
                merged.entityType == "source_track" &&
                hasNewerRemoteVersion(merged)
            ) {
                saveEntity(
                    SyncMetaEntity(
                        entityType = merged.entityType,
                        entityKey = merged.entityKey,
                        updatedAtMs = merged.updatedAtMs,
                        writerDeviceId = merged.writerDeviceId,
                        deleted = true,
                        payloadHash = null,
                    ),
                )
                return@withIncrementedDepth ApplyOutcome.Applied
            }

            val applyResult = syncStore.applyEntity(
                entityType = merged.entityType,
                entityKey = merged.entityKey,
                payloadJson = merged.payloadJson,
                deleted = merged.deleted,
            )

            if (applyResult.applied) {
                // When recordSyncMeta is false, no metadata is saved, so later comparisons still
                // see the previous row or none.
                if (applyResult.recordSyncMeta) {
                    saveEntity(
                        SyncMetaEntity(
                            entityType = merged.entityType,
                            entityKey = merged.entityKey,
                            updatedAtMs = merged.updatedAtMs,
                            writerDeviceId = merged.writerDeviceId,
                            deleted = merged.deleted,
                            payloadHash = if (merged.deleted) {
                                null
                            } else {
                                SyncPayloadNormalizer.normalizePayload(
                                    entityType = merged.entityType,
                                    payloadJson = merged.payloadJson,
                                )
                            },
                        ),
                    )
                }
                ApplyOutcome.Applied
            } else if (applyResult.missingRefs.isNotEmpty()) {
                ApplyOutcome.Deferred(applyResult.missingRefs)
            } else {
                // The store reported no missing references, so the expected ones are recomputed
                // from the key and payload.
                val expectedRefs = EntityReferenceResolver.referencesForKey(
                    entityType = merged.entityType,
                    entityKey = merged.entityKey,
                    payloadJson = merged.payloadJson,
                )
                // A reference whose lookup throws is counted as missing.
                val missingExpectedRefs = expectedRefs.filterNot { ref ->
                    runCatching {
                        syncStore.hasMatchingEntity(
                            entityType = ref.entityType,
                            key = ref.entityKey,
                            deleted = false,
                        )
                    }.getOrDefault(false)
                }
                // If every expected reference exists, the full expected list is returned instead,
                // which may be empty.
                ApplyOutcome.Deferred(missingExpectedRefs.ifEmpty { expectedRefs })
            }
        }
    }

    private suspend fun findExisting(record: EntityRecord): SyncMetaEntity? {
        val key = record.entityType to record.entityKey
        val snapshot = cache
        if (snapshot != null) {
            // A changed count means writes happened since loading, so the whole snapshot is
            // dropped rather than only this key.
            if (snapshot.sideWritesAtRead != syncStore.sideWriteCount()) {
                cache = null
            } else if (snapshot.rows.containsKey(key)) {
                // Returns the cached value, which can be null for a key known to have no row.
                return snapshot.rows.remove(key)
            }
        }
        return metaDao.find(record.entityType, record.entityKey)
    }

    private suspend fun saveEntity(entity: SyncMetaEntity) {
        // Evicts the cached row so that no stale value is returned after the upsert.
        cache?.rows?.remove(entity.entityType to entity.entityKey)
        metaDao.upsert(entity)
    }

    /**
     * True when any membership pair listed for the record's key has live local metadata that
     * JsonComparer orders after the record.
     */
    private suspend fun hasNewerRemoteVersion(record: EntityRecord): Boolean =
        syncStore
            .listMembershipPairs(record.entityKey)
            .any { (entityType, entityKey) ->
                val local = metaDao.find(entityType, entityKey) ?: return@any false
                !local.deleted &&
                    JsonComparer.isAfter(
                        timestampA = local.updatedAtMs,
                        idA = local.writerDeviceId,
                        timestampB = record.updatedAtMs,
                        idB = record.writerDeviceId,
                    )
            }

    private fun isNewerThan(
        record: EntityRecord,
        existing: SyncMetaEntity,
    ): Boolean {
        // With equal timestamps, such as 1000 and 1000, the writer IDs decide. Equal IDs give
        // false, so a redelivered identical record is not newer.
        return if (record.updatedAtMs > existing.updatedAtMs) {
            true
        } else if (record.updatedAtMs == existing.updatedAtMs) {
            // Tiebreak: higher device ID wins
            record.writerDeviceId > existing.writerDeviceId
        } else {
            false
        }
    }

    private fun clampToFuture(updatedAtMs: Long): Long {
        // With a current time of 1_000_000, the cap is 1_300_000. A record at 2_000_000 becomes
        // 1_300_000, while earlier times pass through unchanged.
        val maxAllowed = Clock.System.now().toEpochMilliseconds() +
            300_000L
        return minOf(updatedAtMs, maxAllowed)
    }

    companion object {
        /**
         * For these types, a record that is not newer can still be applied when neither a matching
         * entity nor an outbox entry exists.
         */
        private val lexicalSyncEntityTypes =
            setOf(
                "source_instance",
                "track",
                "tag",
                "tag_membership",
                "playlist_position",
                "capture_post",
                "capture_extraction_state",
            )
    }
}

package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.CollectionDigestLeaf
import com.velnoro.p3.api.sync.CollectionDigestNodeRef
import com.velnoro.p3.api.sync.CollectionDigestValue
import com.velnoro.p3.api.sync.CollectionDigests
import com.velnoro.p3.api.sync.CollectionEntityKey
import com.velnoro.p3.api.sync.CollectionTreeRequest
import com.velnoro.p3.api.sync.CollectionTreeResponse
import com.velnoro.p3.api.sync.toDigestValue
import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SyncMetaEntity
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.EntityStore
import com.velnoro.data.sync.SyncDigestRepository
import com.velnoro.data.sync.SyncPayloadNormalizer
import com.velnoro.data.sync.SyncTableNames
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.collection.CollectionSyncClient
import com.velnoro.p3.platform.sync.collection.CollectionSyncErrors

/**
 * Digest reconciler.
 *
 * Compares local and cloud digests and:
 * - ADOPTS cloud records the local store is missing or holds differently,
 * - RECAPTURES unpushed local content that the cloud doesn't have,
 * - DROPS local-only phantoms (rows that no recapture reproduces).
 *
 * Mismatched scopes are drilled via `tree` requests (scope nodes, then buckets of
 * large nodes, then leaves); mismatched keys are fetched via `fetch` and applied
 * through the inbound engine.
 */
class CollectionDigestReconciler(
    private val collectionApi: CollectionSyncClient,
    private val collectionRemote: SyncDigestRepository,
    private val syncMetaDao: SyncMetaDao,
    private val outboxDao: OutboxDao,
    private val fetcher: CollectionInboundApplyEngine,
    private val entityStore: EntityStore,
    private val runner: CollectionMutationRecorder,
    private val preferenceSync: CollectionBackupSync,
    private val logger: Logger2,
) {
    data class Differences(
        val cloudRows: Map<String, Set<String>> = emptyMap(),
        val localOnly: Map<String, Set<String>> = emptyMap(),
        /**
         * `false` when the walk stopped early or was cut short (stale head,
         * tree request error, truncated leaf response).
         */
        val complete: Boolean = true,
        /** Mismatched nodes plus the leaf requests planned for them. */
        val nodesOpened: Int = 0,
        /** Cloud tree requests issued. */
        val requests: Int = 0,
        /** True when the cloud head advanced past the captured sequence during the walk. */
        val headMoved: Boolean = false,
    ) {
        val keyCount: Int get() = cloudRows.values.sumOf { it.size } + localOnly.values.sumOf { it.size }
    }

    data class Outcome(
        val differences: Differences,
        val applied: Int = 0,
        val adopted: Int = 0,
        val recaptured: Int = 0,
        val phantomsDropped: Int = 0,
    ) {
        val hasChanges: Boolean get() = applied > 0 || adopted > 0 || recaptured > 0 || phantomsDropped > 0
    }

    /** Local per-scope digests, limited to the synced tables. */
    suspend fun localTypeDigests(): Map<String, CollectionDigests.Value> =
        collectionRemote.computeTypeDigests().filterKeys { it in SyncTableNames.allTables }

    /** Scopes whose cloud digest differs from the local one (a missing side counts as empty). */
    suspend fun findMismatchedScopes(
        cloud: Map<String, CollectionDigestValue>,
    ): Set<String> {
        val local = localTypeDigests()

        // The cloud side is filtered to the same synced tables as the local side, so unsynced
        // scopes never count as mismatched.
        val cloudValues = cloud.filterKeys { it in SyncTableNames.allTables }.mapValues { (_, v) ->
            v.toDigestValue()
        }

        // Keys are kept in order: local scopes first, then scopes that exist only in the cloud.
        return (local.keys + cloudValues.keys).filterTo(LinkedHashSet()) { id ->
            val localValue = local[id] ?: CollectionDigests.Value.Empty
            val cloudValue = cloudValues[id] ?: CollectionDigests.Value.Empty
            localValue != cloudValue
        }
    }

    /**
     * Walks the cloud tree for the given scopes: scope nodes first, then the
     * buckets of large mismatched nodes, then leaves. Collects keys whose cloud
     * rows differ from local ones (`cloudRows`) and live local keys the cloud
     * lacks (`localOnly`). Once the cloud head moves past [headSeq] no further
     * requests are issued and the result is marked incomplete.
     */
    suspend fun reconcileScopes(
        scopes: Set<String>,
        headSeq: Long? = null,
    ): Differences {
        if (scopes.isEmpty()) return Differences()
        var requests = 0
        var complete = true
        var headMoved = false
        suspend fun fetchTree(request: CollectionTreeRequest): CollectionTreeResponse? {
            // Once the head has moved, every later call returns null without counting a request,
            // so the remaining loops run without doing any work.
            if (headMoved) return null
            requests++
            val response = runCatching { collectionApi.fetchTree(request) }
                .getOrElse { Result.failure(it) }
                .getOrElse { t ->
                    CollectionSyncErrors.logFailure(logger, "CollectionDigestReconciler", "tree ${request.level}", t)
                    complete = false
                    return null
                }
            // With a null headSeq the head is never checked and the walk can only stop on errors.
            if (headSeq != null && response.highestServerSeq > headSeq) {
                headMoved = true
                complete = false
                return null
            }
            return response
        }

        // Without the scope nodes nothing can be compared, so no keys are reported.
        val rootNodes = fetchTree(CollectionTreeRequest("scopes", scopes.toList()))?.nodes
            ?: return Differences(complete = false, requests = requests, headMoved = headMoved)
        val cloudNodes = rootNodes.associate { node ->
            SyncDigestRepository.NodeId(node.scope, node.entityType) to node.toDigestValue()
        }
        val localNodes = collectionRemote.computeScopedDigests(scopes)
        val mismatchedNodes = (cloudNodes.keys + localNodes.keys).filter { node ->
            (cloudNodes[node] ?: CollectionDigests.Value.Empty) !=
                (localNodes[node] ?: CollectionDigests.Value.Empty)
        }

        // Small nodes go straight to the leaf level; larger ones are split into buckets first.
        val leafRequests = mutableListOf<Pair<SyncDigestRepository.NodeId, Int?>>()
        val leafWeights = HashMap<Pair<SyncDigestRepository.NodeId, Int?>, Long>()
        val largeNodes = mismatchedNodes.filter { node ->
            val small = maxOf(cloudNodes[node]?.count ?: 0L, localNodes[node]?.count ?: 0L) <= 2000L
            if (small) {
                leafRequests += node to null
                // The weight is the cloud row count, because the leaf response returns cloud
                // leaves only. A node that exists only locally weighs 0.
                leafWeights[node to null] = cloudNodes[node]?.count ?: 0L
            }
            !small
        }

        for (chunk in largeNodes.chunked(512)) {
            // A failed bucket request skips its chunk. fetchTree has already marked the walk
            // incomplete.
            val nodes = fetchTree(
                CollectionTreeRequest(
                    "buckets",
                    nodes = chunk.map { CollectionDigestNodeRef(it.scope, it.entityType) },
                ),
            )?.nodes ?: continue
            val nodesByKey = nodes.groupBy { SyncDigestRepository.NodeId(it.scope, it.entityType) }
            for (node in chunk) {
                val cloudBuckets = (nodesByKey[node] ?: emptyList()).associate { it.bucket to it.toDigestValue() }
                val localBuckets = collectionRemote.computeBucketDigests(node)
                for (bucket in cloudBuckets.keys + localBuckets.keys) {
                    val cloudValue = cloudBuckets[bucket] ?: CollectionDigests.Value.Empty
                    val localValue = localBuckets[bucket] ?: CollectionDigests.Value.Empty
                    if (cloudValue != localValue) {
                        leafRequests += node to bucket
                        leafWeights[node to bucket] = cloudBuckets[bucket]?.count ?: 0L
                    }
                }
            }
        }

        val cloudRows = HashMap<String, MutableSet<String>>()
        val localOnly = HashMap<String, MutableSet<String>>()
        for (chunk in chunkByWeight(leafRequests, leafWeights)) {
            val response = fetchTree(
                CollectionTreeRequest(
                    "leaves",
                    nodes = chunk.map { (node, bucket) -> CollectionDigestNodeRef(node.scope, node.entityType, bucket) },
                ),
            ) ?: continue
            // A response at the leaf cap may be cut short: the walk is then incomplete
            // and leaves missing from it are not reported as local-only.
            val truncated = response.leaves.size >= 20000
            if (truncated) complete = false
            // The scope is derived from type and key so that leaves group under the same NodeKey
            // as the request.
            val leavesByNode = response.leaves.groupBy { SyncDigestRepository.NodeId(leafScope(it), it.entityType) }
            for ((node, bucket) in chunk) {
                val cloudLeaves = (leavesByNode[node] ?: emptyList())
                    .filter { bucket == null || CollectionDigests.bucketOf(it.entityType, it.entityKey) == bucket }
                    .associate { it.entityKey to CollectionDigests.Leaf(it.h1, it.h2) }
                val localLeaves = collectionRemote.loadLeaves(node, bucket)
                for ((entityKey, hash) in cloudLeaves) {
                    if (localLeaves[entityKey]?.leaf != hash) {
                        cloudRows.getOrPut(node.entityType) { LinkedHashSet() }.add(entityKey)
                    }
                }
                if (!truncated) {
                    for ((entityKey, leaf) in localLeaves) {
                        // Terminal inbox rows came from the cloud, need no cloud counterpart and are
                        // never reported.
                        if (!cloudLeaves.containsKey(entityKey) && !leaf.terminal) {
                            localOnly.getOrPut(node.entityType) { LinkedHashSet() }.add(entityKey)
                        }
                    }
                }
            }
        }

        // Rows collected before the head moved may mix two cloud states, so they are dropped and
        // only the counters are kept.
        if (headMoved) {
            return Differences(complete = false, requests = requests, headMoved = true)
        }
        return Differences(
            cloudRows,
            localOnly,
            complete,
            mismatchedNodes.size + leafRequests.size,
            requests,
        )
    }

    /**
     * Marks the given live rows for recapture, asks the backup sync to capture
     * them again and returns `(recaptured, phantomsDropped)`. Rows still carrying
     * the sentinel hash after the recapture pass are counted as phantoms and
     * their meta is deleted.
     */
    private suspend fun processLocalOnly(keys: Map<String, Set<String>>): Pair<Int, Int> {
        if (keys.isEmpty()) return 0 to 0
        for ((entityType, entityKeys) in keys) {
            for (entityKey in entityKeys) {
                // Deleted or missing meta rows are not marked, so they count as recaptured below
                // rather than as phantoms.
                syncMetaDao.find(entityType, entityKey)?.takeIf { !it.deleted }?.let { local ->
                    syncMetaDao.upsert(local.copy(payloadHash = "recapture"))
                }
            }
        }
        for ((entityType, entityKeys) in keys) {
            // Saved filters are recaptured one key at a time; other recapturable types are
            // recaptured as a whole type, once per type.
            if (entityType == "saved_filter") {
                for (entityKey in entityKeys) {
                    preferenceSync.recaptureSavedFilter(entityKey)
                }
                continue
            }
            if (entityType in CollectionBackupSync.recapturableTypes) {
                preferenceSync.recaptureType(entityType)
            }
        }
        var recaptured = 0
        var phantoms = 0
        for ((entityType, entityKeys) in keys) {
            for (entityKey in entityKeys) {
                val local = syncMetaDao.find(entityType, entityKey)
                // A row still holding the sentinel was not rewritten by any recapture, so it is
                // treated as a phantom and its meta is deleted. Types that are neither
                // saved_filter nor recapturable always end up here.
                if (local != null && !local.deleted && local.payloadHash == "recapture") {
                    syncMetaDao.delete(entityType, entityKey)
                    phantoms++
                } else {
                    recaptured++
                }
            }
        }
        return recaptured to phantoms
    }

    /**
     * Reconcile the digest differences and apply changes to the local store.
     * Returns the number of rows applied, adopted, recaptured, and phantoms
     * dropped, plus logs a summary.
     *
     * Keys currently enqueued in `sync_outbox_changes` and keys the inbound engine
     * reports are left out.
     */
    suspend fun reconcileDiff(diff: Differences): Outcome {
        val outboxKeys = findOutboxKeys(diff)
        val deferredKeys = fetcher.countsByEntityType().mapValues { (_, keys) -> keys.toSet() }
        // Keys with queued outbox ops are left out because the pending local change has not been
        // pushed yet. Keys the engine is deferring are left out too.
        val pending = (diff.cloudRows.keys + diff.localOnly.keys).associateWith { entityType ->
            (diff.cloudRows[entityType] ?: emptySet()) + (diff.localOnly[entityType] ?: emptySet()) -
                (outboxKeys[entityType] ?: emptySet()) -
                (deferredKeys[entityType] ?: emptySet())
        }.filterValues { it.isNotEmpty() }
        if (pending.isEmpty()) return Outcome(diff)

        val records = HashMap<Pair<String, String>, EntityRecord>()
        val entityKeys = pending.flatMap { (entityType, keys) ->
            keys.map { CollectionEntityKey(entityType, it) }
        }
        // Entities are fetched 2000 keys per request.
        for (chunk in entityKeys.chunked(2000)) {
            val response = runCatching { collectionApi.fetchEntities(chunk) }
                .getOrElse { Result.failure(it) }
                .getOrElse { t ->
                    CollectionSyncErrors.logFailure(logger, "CollectionDigestReconciler", "fetch", t)
                    // One failed chunk abandons the whole pass. Records fetched by earlier chunks
                    // are not applied, and the outcome reports zero changes.
                    return Outcome(diff)
                }
            for (record in response.entities) {
                records[record.entityType to record.entityKey] = record
            }
        }

        // This counts the records handed to the engine, not the rows the engine actually changed.
        val applied = if (records.isEmpty()) {
            0
        } else {
            fetcher.applyRecords(records.values.toList())
            records.size
        }

        // Read again after apply so that keys the engine deferred during this apply are also
        // skipped.
        val skippedKeys = fetcher.countsByEntityType().mapValues { (_, keys) -> keys.toSet() }
        var adopted = 0
        val recapture = HashMap<String, MutableSet<String>>()
        for ((entityType, keys) in pending) {
            for (entityKey in keys) {
                if ((skippedKeys[entityType] ?: emptySet()).contains(entityKey)) continue
                val record = records[entityType to entityKey]
                val local = syncMetaDao.find(entityType, entityKey)
                // The cloud returned no record for this key, so it is treated as local-only.
                if (record == null) {
                    // No cloud row: a live local row is either unpushed or a phantom.
                    if (local != null && !local.deleted) {
                        recapture.getOrPut(entityType) { LinkedHashSet() }.add(entityKey)
                    }
                    continue
                }
                if (matchesRecord(local, record)) continue
                // A live local row that is strictly newer than the cloud record is recaptured
                // instead of overwritten. On equal timestamps the cloud record is adopted.
                if (local != null && local.updatedAtMs > record.updatedAtMs && !local.deleted) {
                    recapture.getOrPut(entityType) { LinkedHashSet() }.add(entityKey)
                    continue
                }
                if (adopt(record)) adopted++
            }
        }

        val (recaptured, phantomsDropped) = processLocalOnly(recapture)
        val outcome = Outcome(diff, applied, adopted, recaptured, phantomsDropped)
        logger.info("CollectionDigestReconciler") {
            "digest heal \u00b7 ${diff.keyCount} key(s) differed in ${diff.nodesOpened} node(s) \u00b7 applied=$applied" +
                " adopted=$adopted recaptured=$recaptured phantoms=$phantomsDropped"
        }
        return outcome
    }

    /** Keys of the differences that currently have queued ops in `sync_outbox_changes`, per entity type. */
    private suspend fun findOutboxKeys(diff: Differences): Map<String, Set<String>> =
        (diff.cloudRows.keys + diff.localOnly.keys).associateWith { entityType ->
            val keys = (diff.cloudRows[entityType] ?: emptySet()) + (diff.localOnly[entityType] ?: emptySet())
            // Each outbox lookup is limited to 900 keys.
            keys.chunked(900).flatMap { chunk ->
                outboxDao.findAll(entityType, chunk).map { it.entityKey }
            }.toSet()
        }

    /** Writes a cloud record into the local store and records its meta, without recording outbox changes. */
    private suspend fun adopt(record: EntityRecord): Boolean = runner.withIncrementedDepth {
        val details = runCatching {
            entityStore.applyEntity(
                entityType = record.entityType,
                entityKey = record.entityKey,
                payloadJson = record.payloadJson,
                deleted = record.deleted,
            )
        }.getOrElse { t ->
            logger.warn("CollectionDigestReconciler") {
                "digest heal \u00b7 could not adopt ${record.entityType}/${record.entityKey}: ${t.message}"
            }
            return@withIncrementedDepth false
        }
        // When the store did not apply the write, meta is left untouched so the key still differs
        // on the next pass.
        if (!details.applied) return@withIncrementedDepth false
        val entity = SyncMetaEntity(
            entityType = record.entityType,
            entityKey = record.entityKey,
            updatedAtMs = record.updatedAtMs,
            writerDeviceId = record.writerDeviceId,
            deleted = record.deleted,
            payloadHash = if (record.deleted) null else SyncPayloadNormalizer.normalizePayload(record.entityType, record.payloadJson),
        )
        syncMetaDao.upsert(entity)
        true
    }

    /**
     * A tombstone matches a missing or deleted local row; a live record matches a
     * live local row whose payload hash equals the record's.
     */
    private fun matchesRecord(local: SyncMetaEntity?, record: EntityRecord): Boolean {
        // A tombstone also matches when the local row has no meta at all.
        if (record.deleted) return local == null || local.deleted
        return local != null &&
            !local.deleted &&
            local.payloadHash == SyncPayloadNormalizer.normalizePayload(record.entityType, record.payloadJson)
    }

    private fun leafScope(leaf: CollectionDigestLeaf): String =
        CollectionDigests.resolveKey(leaf.entityType, leaf.entityKey)

    /**
     * Packs leaf requests into chunks of at most 512 requests whose summed
     * weights stay within 10000; a single heavier request gets a chunk of its own.
     */
    private fun chunkByWeight(
        blocks: List<Pair<SyncDigestRepository.NodeId, Int?>>,
        weights: Map<Pair<SyncDigestRepository.NodeId, Int?>, Long>,
    ): List<List<Pair<SyncDigestRepository.NodeId, Int?>>> {
        val groups = mutableListOf<MutableList<Pair<SyncDigestRepository.NodeId, Int?>>>()
        var weight = 0L
        for (block in blocks) {
            // A block without a weight counts as 0, so such blocks are limited only by the 512
            // cap.
            val w = weights[block] ?: 0L
            val last = groups.lastOrNull()
            // For weights 6000, 5000 and 3000 this yields [6000] and [5000, 3000]. A block heavier
            // than 10000 starts its own group, and nothing can join that group afterwards.
            if (last != null && last.size < 512 && weight + w <= 10000L) {
                last.add(block)
                weight += w
            } else {
                groups.add(mutableListOf(block))
                weight = w
            }
        }
        return groups
    }

    private companion object
}

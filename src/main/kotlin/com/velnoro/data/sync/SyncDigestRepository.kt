package com.velnoro.data.sync

import com.velnoro.p3.api.sync.CollectionDigests
import com.velnoro.p3.api.sync.RowFactory
import com.velnoro.p3.api.sync.RowFactory.Row
import com.velnoro.p3.data.room.daos.LedgerDigestLeafRow
import com.velnoro.p3.data.room.daos.LedgerDigestNodeRow
import com.velnoro.p3.data.room.daos.SyncDigestDao
import com.velnoro.p3.data.room.daos.SyncInboxDao
import com.velnoro.p3.data.room.daos.SyncMetaDao
import com.velnoro.p3.data.room.entities.SyncInboxEntity

/**
 * Turns ledger + inbox rows into additive digests ([CollectionDigests]).
 *
 * Digests from the durable digest tables are combined with digests computed live
 * from the terminal inbox rows each round. [drainUnplaced] upserts unplaced rows
 * into the meta table.
 */
class SyncDigestRepository(
    private val digestDao: SyncDigestDao,
    private val metaDao: SyncMetaDao,
    private val inboxDao: SyncInboxDao,
    private val maxRetryAttempts: Int = 4,
) {

    data class NodeId(val scope: String, val entityType: String)

    /** Per-type digests; unplaced rows are drained first and empty digests are dropped. */
    suspend fun computeTypeDigests(): Map<String, CollectionDigests.Value> {
        /**
         * Runs before the durable read so that rows just placed are counted there.
         */
        drainUnplaced()
        val durable = digestDao.typeNodes().associate { it.entityType to it.toDigest() }

        val unplaced = loadTerminalRows().groupBy { it.entityType }
        val live = unplaced.mapValues { (_, rows) -> rows.summarize() }

        /**
         * Union of both key sets, so a type found in only one source still appears, added to
         * EMPTY.
         */
        val keys = durable.keys + live.keys
        return keys.associateWith { key ->
            (durable[key] ?: CollectionDigests.Value.Empty)
                .plus(live[key] ?: CollectionDigests.Value.Empty)
        }.filterValues { !(it.count == 0L && it.h1 == 0L && it.h2 == 0L) }
    }

    /** Per-collection digests for the given scopes (durable + live terminal inbox rows). */
    suspend fun computeScopedDigests(scopes: Collection<String>): Map<NodeId, CollectionDigests.Value> {
        // Returning early avoids a query with an empty scope list.
        if (scopes.isEmpty()) return emptyMap()
        val durable = HashMap<NodeId, CollectionDigests.Value>()
        // Chunking caps the bind parameters per query; 1,200 scopes become queries of 500, 500 and
        // 200.
        scopes.toList().chunked(SQL_PARAM_CHUNK).forEach { part ->
            digestDao.scopeNodes(part).forEach { durable[NodeId(it.scope, it.entityType)] = it.toDigest() }
        }
        val scopeSet = scopes.toSet()
        val live = loadTerminalRows()
            .filter { it.scope in scopeSet }
            .groupBy { NodeId(it.scope, it.entityType) }
        // The durable map is filled in place and returned. Unlike the per-type result, all-zero
        // digests are kept.
        return durable.also { merged ->
            live.forEach { (key, rows) ->
                merged[key] = (merged[key] ?: CollectionDigests.Value.Empty).plus(rows.summarize())
            }
        }
    }

    /** Per-bucket digests for one collection. */
    suspend fun computeBucketDigests(key: NodeId): Map<Int, CollectionDigests.Value> {
        val durable = HashMap<Int, CollectionDigests.Value>()
        digestDao.bucketNodes(key.entityType, key.scope).forEach { durable[it.bucket] = it.toDigest() }
        val live = loadTerminalRows()
            .filter { it.scope == key.scope && it.entityType == key.entityType }
            .groupBy { it.bucket }
        return durable.also { merged ->
            live.forEach { (bucket, rows) ->
                merged[bucket] = (merged[bucket] ?: CollectionDigests.Value.Empty).plus(rows.summarize())
            }
        }
    }

    data class Leaf(val leaf: CollectionDigests.Leaf, val terminal: Boolean)

    /**
     * Leaves for one bucket; a null [bucket] is passed to the DAO as -1 and matches
     * every bucket of the live rows. Live terminal inbox leaves take precedence over
     * durable ones.
     */
    suspend fun loadLeaves(key: NodeId, bucket: Int?): Map<String, Leaf> {
        val out = HashMap<String, Leaf>()
        /**
         * -1 stands in for a null bucket.
         */
        digestDao.leaves(key.entityType, key.scope, bucket ?: -1).forEach {
            out[it.entityKey] = Leaf(CollectionDigests.Leaf(it.h1, it.h2), terminal = false)
        }
        /**
         * These run after the durable leaves, so a live row replaces the durable leaf with the
         * same entity key.
         */
        loadTerminalRows()
            .filter { it.scope == key.scope && it.entityType == key.entityType && (bucket == null || it.bucket == bucket) }
            .forEach { out[it.entityKey] = Leaf(it.leaf, terminal = true) }
        return out
    }

    /**
     * Upserts unplaced rows into the meta table in batches and returns how many
     * were placed.
     */
    suspend fun drainUnplaced(): Int {
        var placed = 0
        while (true) {
            val batch = digestDao.unplaced(DRAIN_BATCH)
            if (batch.isEmpty()) break
            metaDao.upsertAll(batch)
            placed += batch.size
            // A short batch means nothing is left, which saves one more query.
            if (batch.size < DRAIN_BATCH) break
        }
        return placed
    }

    /**
     * Rows are keyed by entity type and key only, so when one entity has several terminal rows,
     * the last one the DAO returns wins, while the map keeps the position of its first occurrence.
     */
    private suspend fun loadTerminalRows(): List<Row> {
        val latest = LinkedHashMap<Pair<String, String>, SyncInboxEntity>()
        inboxDao.terminalRows(maxRetryAttempts).forEach {
            latest[it.entityType to it.entityKey] = it
        }
        return latest.values.map {
            RowFactory.create(
                entityType = it.entityType,
                entityKey = it.entityKey,
                payload = it.payloadJson,
            )
        }
    }

    private fun LedgerDigestNodeRow.toDigest() =
        CollectionDigests.Value(count = rowCount, h1 = sumH1, h2 = sumH2)

    /**
     * Plain Long addition wraps on overflow. Since the sums are additive, the grouping of rows
     * does not change the result.
     */
    private fun List<Row>.summarize(): CollectionDigests.Value {
        var s1 = 0L
        var s2 = 0L
        for (row in this) {
            s1 += row.leaf.h1
            s2 += row.leaf.h2
        }
        return CollectionDigests.Value(count = size.toLong(), h1 = s1, h2 = s2)
    }

    companion object {
        private const val DRAIN_BATCH = 2_000
        private const val SQL_PARAM_CHUNK = 500
    }
}

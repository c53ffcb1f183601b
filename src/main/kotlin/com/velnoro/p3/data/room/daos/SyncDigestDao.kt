/*
 * Room DAO that serves a digest of live sync_meta rows at several levels and rebuilds the stored
 * sync_digest table. typeNodes and scopeNodes read stored aggregates from sync_digest, while
 * bucketNodes and leaves compute directly from sync_meta. Only rows with deleted = 0 and a
 * non-null digest_h1 are counted. Rows with a null digest_h1 are reported separately by
 * countUnplaced and unplaced. clear empties sync_digest, so calling it before insertRecomputed
 * leaves only the rebuilt rows.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.SyncDigestEntity
import com.velnoro.p3.data.room.entities.SyncMetaEntity

@Dao
interface SyncDigestDao {

    @Query("SELECT * FROM sync_digest")
    suspend fun all(): List<SyncDigestEntity>

    @Query("DELETE FROM sync_digest")
    suspend fun clear()

    /* Entity-type totals: the stored digest rows summed over all scopes. */
    @Query(
        """
        SELECT '' AS scope, entity_type, -1 AS bucket,
               SUM(row_count) AS row_count, SUM(sum_h1) AS sum_h1, SUM(sum_h2) AS sum_h2
        FROM sync_digest
        GROUP BY entity_type
        """
    )
    /**
     * The empty scope and bucket -1 mark a type-level node. For example, stored rows of one type
     * with row_count 3 and 5 in two scopes yield one node with row_count 8. An empty table yields
     * an empty list.
     */
    suspend fun typeNodes(): List<LedgerDigestNodeRow>

    /* The stored per-scope digest rows of the given types, skipping empty ones. */
    @Query(
        """
        SELECT scope, entity_type, -1 AS bucket, row_count, sum_h1, sum_h2
        FROM sync_digest
        WHERE entity_type IN (:entityTypes) AND row_count != 0
        """
    )
    suspend fun scopeNodes(entityTypes: List<String>): List<LedgerDigestNodeRow>

    @Query(
        """
        SELECT digest_scope AS scope, entity_type, digest_bucket AS bucket,
               COUNT(*) AS row_count, SUM(digest_h1) AS sum_h1, SUM(digest_h2) AS sum_h2
        FROM sync_meta
        WHERE entity_type = :entityType AND digest_scope = :scope
          AND deleted = 0 AND digest_h1 IS NOT NULL
        GROUP BY digest_bucket
        """
    )
    /**
     * Each group is one bucket of a single scope. Counts and hash sums come live from sync_meta
     * rather than from sync_digest.
     */
    suspend fun bucketNodes(entityType: String, scope: String): List<LedgerDigestNodeRow>

    /* A negative bucket selects every bucket of the scope. */
    @Query(
        """
        SELECT entity_key, digest_h1, digest_h2
        FROM sync_meta
        WHERE entity_type = :entityType AND digest_scope = :scope
          AND (:bucket < 0 OR digest_bucket = :bucket)
          AND deleted = 0 AND digest_h1 IS NOT NULL
        """
    )
    /**
     * Node rows from typeNodes and scopeNodes carry bucket -1, so passing that value returns every
     * leaf in the scope.
     */
    suspend fun leaves(entityType: String, scope: String, bucket: Int): List<LedgerDigestLeafRow>

    @Query("SELECT COUNT(*) FROM sync_meta WHERE deleted = 0 AND digest_h1 IS NULL")
    suspend fun countUnplaced(): Long

    /**
     * There is no ORDER BY, so which rows fill the limit is not fixed.
     */
    @Query("SELECT * FROM sync_meta WHERE deleted = 0 AND digest_h1 IS NULL LIMIT :limit")
    suspend fun unplaced(limit: Int): List<SyncMetaEntity>

    /* Rebuilds the digest from the ledger: re-derives every aggregate from the
       live, placed sync_meta rows themselves. */
    @Query(
        """
        INSERT INTO sync_digest (scope, entity_type, row_count, sum_h1, sum_h2)
        SELECT digest_scope, entity_type, COUNT(*), SUM(digest_h1), SUM(digest_h2)
        FROM sync_meta
        WHERE deleted = 0 AND digest_h1 IS NOT NULL
        GROUP BY digest_scope, entity_type
        """
    )
    /**
     * Each stored row holds plain sums, so adding a type's rows over all scopes gives the totals
     * that typeNodes reports.
     */
    suspend fun insertRecomputed()
}

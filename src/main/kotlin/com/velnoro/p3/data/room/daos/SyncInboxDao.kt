/*
 * Room DAO for sync_inbox, which holds incoming changes keyed by server_seq. Each change may be
 * blocked on another entity through blocked_on_type and blocked_on_key, and carries an
 * attempt_count. A row is terminal when its blocker has a sync_meta row marked deleted, or when it
 * is unblocked and attempt_count has reached maxAttempts. retryable, actionableCount and the
 * terminal queries split rows by these rules, so they agree only when given the same maxAttempts.
 * unblockByKeys and resetAttemptsForUnblockedNullBlockers set attempt_count back to 0, which moves
 * exhausted rows back into retryable.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Upsert

import com.velnoro.p3.data.room.entities.SyncInboxEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface SyncInboxDao {
    @Upsert suspend fun upsert(entity: SyncInboxEntity)
    @Upsert suspend fun upsertAll(entities: List<SyncInboxEntity>)
    /**
     * Rows come back in server_seq order, ascending.
     */
    @Query("SELECT * FROM sync_inbox ORDER BY server_seq ASC") suspend fun all(): List<SyncInboxEntity>
    @Query("SELECT COUNT(*) FROM sync_inbox") suspend fun count(): Int
    @Query("SELECT COUNT(*) FROM sync_inbox") fun observeCount(): Flow<Int>
    @Query(
        """
        SELECT * FROM sync_inbox
        WHERE attempt_count < :maxAttempts
          AND (
            blocked_on_key IS NULL
            OR EXISTS (
              SELECT 1 FROM sync_meta m
              WHERE m.entity_type = sync_inbox.blocked_on_type
                AND m.entity_key = sync_inbox.blocked_on_key
                AND m.deleted = 0
            )
          )
        ORDER BY server_seq ASC
        LIMIT :limit
        """,
    )
    /**
     * Unblocked rows qualify only while attempt_count < maxAttempts. Blocked rows also need their
     * blocker to exist live in sync_meta. For example, with maxAttempts 3, a row at attempt 3 is
     * never returned until its count is reset.
     */
    suspend fun retryable(maxAttempts: Int, limit: Int): List<SyncInboxEntity>
    @Query(
        """
        SELECT * FROM sync_inbox
        WHERE blocked_on_key IS NOT NULL
          AND NOT EXISTS (
            SELECT 1 FROM sync_meta blocker
            WHERE blocker.entity_type = sync_inbox.blocked_on_type
              AND blocker.entity_key = sync_inbox.blocked_on_key
              AND blocker.deleted = 1
          )
        ORDER BY first_deferred_at_ms ASC, server_seq ASC
        LIMIT :limit
        """,
    )
    /**
     * Matches blocked rows whose blocker is missing from sync_meta or still live. Rows deferred
     * earliest come first, and ties go to the lower server_seq.
     */
    suspend fun blockedRowsAwaitingProbe(limit: Int): List<SyncInboxEntity>
    @Query(
        """
        SELECT * FROM sync_inbox
        WHERE blocked_on_key IS NOT NULL
        ORDER BY
          CASE
            WHEN EXISTS (
              SELECT 1 FROM sync_meta blocker
              WHERE blocker.entity_type = sync_inbox.blocked_on_type
                AND blocker.entity_key = sync_inbox.blocked_on_key
                AND blocker.deleted = 1
            ) THEN 1
            ELSE 0
          END ASC,
          first_deferred_at_ms ASC,
          server_seq ASC
        LIMIT :limit
        """,
    )
    /**
     * The CASE puts blocked rows with a live or missing blocker (0) ahead of rows whose blocker is
     * deleted (1). Within each group, rows are ordered by deferral time and then server_seq.
     */
    suspend fun blockedRowsForEviction(limit: Int): List<SyncInboxEntity>
    @Query("SELECT COUNT(*) FROM sync_inbox WHERE blocked_on_key IS NOT NULL") suspend fun blockedCount(): Int

    @Query(
        """
        SELECT COUNT(*) FROM sync_inbox
        WHERE blocked_on_key IS NOT NULL
          AND NOT EXISTS (
            SELECT 1 FROM sync_meta blocker
            WHERE blocker.entity_type = sync_inbox.blocked_on_type
              AND blocker.entity_key = sync_inbox.blocked_on_key
              AND blocker.deleted = 1
          )
        """,
    )
    /**
     * Uses the same filter as blockedRowsAwaitingProbe, so it equals that query's size when no
     * limit applies.
     */
    suspend fun actionableBlockedCount(): Int

    /* Counts every row except the terminal ones: dependency-blocked rows whose
       blocker is deleted here, and unblocked rows that exhausted their attempts. */
    @Query(
        """
        SELECT COUNT(*) FROM sync_inbox
        WHERE NOT (
          (
            blocked_on_key IS NOT NULL
            AND EXISTS (
              SELECT 1 FROM sync_meta blocker
              WHERE blocker.entity_type = sync_inbox.blocked_on_type
                AND blocker.entity_key = sync_inbox.blocked_on_key
                AND blocker.deleted = 1
            )
          )
          OR (blocked_on_key IS NULL AND attempt_count >= :maxAttempts)
        )
        """,
    )
    /**
     * attempt_count is ignored for blocked rows, so a blocked row at any attempt count still
     * counts while its blocker is not deleted.
     */
    suspend fun actionableCount(maxAttempts: Int): Int

    @Query(
        """
        SELECT entity_type AS entityType, COUNT(DISTINCT entity_key) AS count
        FROM sync_inbox
        WHERE deleted = 0
          AND (
            (
              blocked_on_key IS NOT NULL
              AND EXISTS (
                SELECT 1 FROM sync_meta blocker
                WHERE blocker.entity_type = sync_inbox.blocked_on_type
                  AND blocker.entity_key = sync_inbox.blocked_on_key
                  AND blocker.deleted = 1
              )
            )
            OR (blocked_on_key IS NULL AND attempt_count >= :maxAttempts)
          )
          AND NOT EXISTS (
            SELECT 1 FROM sync_meta own
            WHERE own.entity_type = sync_inbox.entity_type
              AND own.entity_key = sync_inbox.entity_key
          )
        GROUP BY entity_type
        """,
    )
    /**
     * Counts distinct keys, so two terminal rows for one entity count once. Rows whose entity has
     * any sync_meta row, deleted or not, are left out.
     */
    suspend fun terminalCountsByEntityType(maxAttempts: Int): List<SyncInboxTypeCount>

    /* Terminal, non-deleted rows whose own entity has no sync_meta row yet. */
    @Query(
        """
        SELECT * FROM sync_inbox
        WHERE deleted = 0
          AND (
            (
              blocked_on_key IS NOT NULL
              AND EXISTS (
                SELECT 1 FROM sync_meta blocker
                WHERE blocker.entity_type = sync_inbox.blocked_on_type
                  AND blocker.entity_key = sync_inbox.blocked_on_key
                  AND blocker.deleted = 1
              )
            )
            OR (blocked_on_key IS NULL AND attempt_count >= :maxAttempts)
          )
          AND NOT EXISTS (
            SELECT 1 FROM sync_meta own
            WHERE own.entity_type = sync_inbox.entity_type
              AND own.entity_key = sync_inbox.entity_key
          )
        ORDER BY server_seq ASC
        """,
    )
    /**
     * Uses the same filter as terminalCountsByEntityType, so counting distinct keys per type in
     * this result reproduces those counts.
     */
    suspend fun terminalRows(maxAttempts: Int): List<SyncInboxEntity>

    @Query(
        """
        SELECT entity_type AS entityType, COUNT(*) AS count
        FROM sync_inbox
        GROUP BY entity_type
        """,
    )
    /**
     * Counts every row whatever its blocked or terminal state.
     */
    suspend fun countsByEntityType(): List<SyncInboxTypeCount>
    @Query("SELECT entity_key FROM sync_inbox WHERE entity_type = :entityType") suspend fun keysForType(entityType: String): List<String>
    @Query("SELECT * FROM sync_inbox WHERE server_seq IN (:seqs)") suspend fun findByServerSeqs(seqs: List<Long>): List<SyncInboxEntity>
    @Query("SELECT * FROM sync_inbox WHERE blocked_on_type = :blockedOnType AND blocked_on_key = :blockedOnKey")
    suspend fun findBlockedOn(blockedOnType: String, blockedOnKey: String): List<SyncInboxEntity>
    /**
     * Returns the number of rows removed.
     */
    @Query("DELETE FROM sync_inbox WHERE server_seq IN (:seqs)") suspend fun deleteByServerSeqs(seqs: List<Long>): Int
    @Query("DELETE FROM sync_inbox") suspend fun clear()

    @Query(
        """
        UPDATE sync_inbox
        SET blocked_on_type = NULL, blocked_on_key = NULL, attempt_count = 0
        WHERE blocked_on_key IN (:keys)
        """,
    )
    /**
     * Matches on blocked_on_key alone, so rows blocked on the same key under a different type are
     * cleared too.
     */
    suspend fun unblockByKeys(keys: List<String>): Int

    @Query(
        """
        UPDATE sync_inbox
        SET attempt_count = 0
        WHERE blocked_on_key IS NULL
        """,
    )
    /**
     * Also resets rows that had exhausted their attempts, which removes them from the terminal set
     * and makes them retryable again.
     */
    suspend fun resetAttemptsForUnblockedNullBlockers(): Int
}

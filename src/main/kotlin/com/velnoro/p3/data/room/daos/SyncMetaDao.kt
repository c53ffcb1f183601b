package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Upsert

import com.velnoro.p3.data.room.entities.SyncMetaEntity

@Dao
interface SyncMetaDao {
    /**
     * Also returns rows marked deleted, unlike the count and key queries below.
     */
    @Query("SELECT * FROM sync_meta WHERE entity_type = :entityType AND entity_key = :entityKey LIMIT 1")
    suspend fun find(entityType: String, entityKey: String): SyncMetaEntity?

    @Upsert
    suspend fun upsert(entity: SyncMetaEntity)

    @Upsert
    suspend fun upsertAll(entities: List<SyncMetaEntity>)

    /** Bulk lookup of all rows for [keys] in a single query. */
    @Query("SELECT * FROM sync_meta WHERE entity_type = :entityType AND entity_key IN (:keys)")
    suspend fun findAll(entityType: String, keys: List<String>): List<SyncMetaEntity>

    /**
     * Removes the row itself rather than setting deleted, so find returns null afterwards.
     */
    @Query("DELETE FROM sync_meta WHERE entity_type = :entityType AND entity_key = :entityKey")
    suspend fun delete(entityType: String, entityKey: String)

    @Query("DELETE FROM sync_meta")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM sync_meta WHERE entity_type = :entityType AND deleted = 0")
    suspend fun countForEntityType(entityType: String): Long

    /** Which of [keys] already have a non-deleted `sync_meta` row for [entityType]. */
    @Query(
        """
        SELECT entity_key FROM sync_meta
        WHERE entity_type = :entityType
          AND deleted = 0
          AND entity_key IN (:keys)
        """,
    )
    /**
     * Each key binds one SQL parameter, so a very large list can exceed SQLite's bound-variable
     * limit.
     */
    suspend fun existingKeysForEntityType(entityType: String, keys: List<String>): List<String>

    /**
     * Counts non-deleted rows whose `entity_key` matches [keyPrefixPattern] (SQL LIKE, e.g. `"abc%"`).
     */
    @Query(
        """
        SELECT COUNT(*) FROM sync_meta
        WHERE entity_type = :entityType
          AND entity_key LIKE :keyPrefixPattern
          AND deleted = 0
        """,
    )
    /**
     * The caller builds the pattern; `%` or `_` inside the prefix also act as wildcards, since no
     * ESCAPE clause is given.
     */
    suspend fun countForEntityTypeWithKeyPrefix(entityType: String, keyPrefixPattern: String): Long

    /**
     * Returns one keyset page of non-deleted [entityType] sync keys ordered ascending:
     * at most [limit] keys strictly greater than [sinceKeyExclusive].
     */
    @Query(
        """
        SELECT entity_key FROM sync_meta
        WHERE entity_type = :entityType
          AND deleted = 0
          AND entity_key > :sinceKeyExclusive
        ORDER BY entity_key ASC
        LIMIT :limit
        """,
    )
    /**
     * Pass the last key of one page as sinceKeyExclusive for the next. A page shorter than limit
     * means no keys remain. Keys compare in SQLite text order.
     */
    suspend fun liveKeysPage(entityType: String, sinceKeyExclusive: String, limit: Int): List<String>

    /** Live keys matching SQL LIKE `keyPrefixPattern`, ordered ascending. */
    @Query(
        """
        SELECT entity_key FROM sync_meta
        WHERE entity_type = :entityType
          AND deleted = 0
          AND entity_key LIKE :keyPrefixPattern
        ORDER BY entity_key ASC
        """,
    )
    suspend fun liveKeysWithPrefix(entityType: String, keyPrefixPattern: String): List<String>

    /**
     * Live `track` keys with no matching row in `tracks`.
     */
    @Query(
        """
        SELECT m.entity_key FROM sync_meta m
        WHERE m.entity_type = 'track'
          AND m.deleted = 0
          AND NOT EXISTS (SELECT 1 FROM tracks t WHERE t.sync_id = m.entity_key)
        ORDER BY m.entity_key ASC
        """,
    )
    /**
     * The entity type is fixed to 'track', and keys are matched against tracks.sync_id.
     */
    suspend fun liveTrackKeysWithoutRow(): List<String>

    /** Live `sync_meta` rows across entity types. */
    @Query("SELECT COUNT(*) FROM sync_meta WHERE deleted = 0")
    suspend fun countLive(): Long
}

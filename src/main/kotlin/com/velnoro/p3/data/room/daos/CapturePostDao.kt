/*
 * Reads and writes capture posts through Room: one upsert, Flow queries that emit again whenever
 * the table changes, suspend one-shot reads, and id-ordered pages for backup.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.CapturePostEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CapturePostDao {
    /**
     * REPLACE deletes any row that clashes on a unique key and then inserts, so the same call both
     * adds and overwrites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CapturePostEntity)

    @Query("SELECT * FROM capture_posts ORDER BY created_at_ms DESC")
    fun observeAll(): Flow<List<CapturePostEntity>>

    @Query("""
        SELECT * FROM capture_posts
        WHERE user_status != 'dismissed'
        AND (:provider IS NULL OR provider = :provider)
        ORDER BY created_at_ms DESC
        """)
    /**
     * A null provider makes the provider test true for every row, so all non-dismissed posts are
     * returned.
     */
    fun observeForCapturedScope(provider: String? = null): Flow<List<CapturePostEntity>>

    @Query("SELECT COUNT(*) FROM capture_posts WHERE user_status != 'dismissed'")
    fun observeActiveCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM capture_posts")
    fun observeTotalCount(): Flow<Int>

    @Query("""
        SELECT COUNT(*) FROM capture_posts
        WHERE user_status != 'dismissed'
        AND (:provider IS NULL OR provider = :provider)
        """)
    /**
     * Uses the same filter as observeForCapturedScope, so the count matches the size of that list
     * at query time.
     */
    suspend fun countActive(provider: String? = null): Int

    @Query("SELECT COUNT(*) FROM capture_posts")
    suspend fun countAll(): Long

    @Query("SELECT * FROM capture_posts ORDER BY created_at_ms DESC")
    suspend fun getAll(): List<CapturePostEntity>

    @Query("DELETE FROM capture_posts WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("SELECT * FROM capture_posts WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CapturePostEntity?

    @Query("""
        SELECT * FROM capture_posts
        ORDER BY id ASC
        LIMIT :limit OFFSET :offset
        """)
    /**
     * Ordering by id keeps the pages stable: limit 50 with offset 100 yields the 101st to 150th
     * rows, provided no rows change between calls.
     */
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<CapturePostEntity>

    /**
     * rowid is SQLite's implicit row key, not the id column, and the order of the results is not
     * defined.
     */
    @Query("SELECT * FROM capture_posts WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<CapturePostEntity>
}

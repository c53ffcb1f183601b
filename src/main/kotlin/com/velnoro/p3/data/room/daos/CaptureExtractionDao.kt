/*
 * Room DAO for capture_extractions rows: upsert writes a row, reads fetch one row by id or all of
 * a post's rows newest first, and observeAll re-emits the whole table whenever Room sees it
 * change.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.CaptureExtractionEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CaptureExtractionDao {
    /**
     * REPLACE deletes any row that conflicts on a key and inserts this one, so the same call both
     * creates and overwrites.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CaptureExtractionEntity)

    @Query("SELECT * FROM capture_extractions WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CaptureExtractionEntity?

    @Query("SELECT * FROM capture_extractions WHERE post_id = :postId ORDER BY updated_at_ms DESC")
    suspend fun getByPostId(postId: String): List<CaptureExtractionEntity>

    @Query("SELECT * FROM capture_extractions")
    fun observeAll(): Flow<List<CaptureExtractionEntity>>

    @Query("DELETE FROM capture_extractions WHERE post_id = :postId")
    suspend fun deleteByPostId(postId: String)

    @Query("DELETE FROM capture_extractions WHERE id = :id")
    suspend fun deleteById(id: String)
}

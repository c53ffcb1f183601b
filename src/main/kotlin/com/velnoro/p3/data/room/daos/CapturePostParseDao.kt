/*
 * Stores, observes and fetches capture-post parse rows, looked up by post_id.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CapturePostParseDao {
    /**
     * REPLACE deletes any clashing row before inserting, so writing again overwrites the row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CapturePostParseEntity)

    @Query("SELECT * FROM capture_post_parses")
    fun observeAll(): Flow<List<CapturePostParseEntity>>

    /**
     * Returns at most one row even if several share a post_id, or null when none exist.
     */
    @Query("SELECT * FROM capture_post_parses WHERE post_id = :postId LIMIT 1")
    suspend fun getByPostId(postId: String): CapturePostParseEntity?

    @Query("DELETE FROM capture_post_parses WHERE post_id = :postId")
    suspend fun deleteByPostId(postId: String)
}

package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.CaptureMatchHintEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CaptureMatchHintDao {
    /**
     * A hint whose key already exists replaces the stored row entirely.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CaptureMatchHintEntity)

    @Query("SELECT * FROM capture_match_hints WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CaptureMatchHintEntity?

    @Query("SELECT * FROM capture_match_hints")
    fun observeAll(): Flow<List<CaptureMatchHintEntity>>

    /**
     * Removes every hint for the post; a post with no hints is not an error.
     */
    @Query("DELETE FROM capture_match_hints WHERE post_id = :postId")
    suspend fun deleteByPostId(postId: String)

    @Query("DELETE FROM capture_match_hints WHERE id = :id")
    suspend fun deleteById(id: String)
}

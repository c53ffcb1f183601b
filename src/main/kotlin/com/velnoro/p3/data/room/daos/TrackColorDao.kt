/*
 * Reads and writes track_colors rows through Room, either as one-shot suspend queries or as Flows
 * that emit again whenever the table changes.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.TrackColorEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface TrackColorDao {
    @Query("SELECT * FROM track_colors ORDER BY color_id ASC")
    fun observeColors(): Flow<List<TrackColorEntity>>

    /**
     * Unlike observeColors, this query has no ORDER BY, so row order is not guaranteed.
     */
    @Query("SELECT * FROM track_colors")
    suspend fun getAllColors(): List<TrackColorEntity>

    /**
     * Returns null when no row has the given color_id.
     */
    @Query("SELECT * FROM track_colors WHERE color_id = :colorId LIMIT 1")
    suspend fun getColorById(colorId: Int): TrackColorEntity?

    @Query("SELECT * FROM track_colors ORDER BY color_id ASC LIMIT :limit")
    fun observeTopColors(limit: Int): Flow<List<TrackColorEntity>>

    /**
     * On a key conflict, REPLACE deletes the existing row and inserts this one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(color: TrackColorEntity)
}

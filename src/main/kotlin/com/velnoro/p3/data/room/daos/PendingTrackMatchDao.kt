/*
 * Room DAO over two tables: pending_track_matches, addressed by track id and target source id and
 * also grouped by link group, and combine_match_jobs, addressed by link group id. Inserts use
 * REPLACE, so writing a row whose key conflicts with a stored one overwrites it. Queue rows can be
 * removed by track and source pair, by link group, by target source, or when their track no longer
 * exists in tracks. Reads are one-shot snapshots or Flows that re-emit when the table changes.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.CombineMatchJobEntity
import com.velnoro.p3.data.room.entities.PendingTrackMatchEntity
import kotlinx.coroutines.flow.Flow

/**
 * Pending track-match queue plus persisted background-match job keys.
 */
@Dao
interface PendingTrackMatchDao {
    /**
     * REPLACE deletes the conflicting row and inserts the new one, so every column takes the new
     * values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: PendingTrackMatchEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<PendingTrackMatchEntity>)

    /**
     * Removes at most the rows for this exact track and target source pair.
     */
    @Query("DELETE FROM pending_track_matches WHERE track_id = :trackId AND target_source_id = :targetSourceId")
    suspend fun delete(trackId: Long, targetSourceId: Long)

    /**
     * Clears only queue rows. The job row for the same link group stays until deleteJob is called.
     */
    @Query("DELETE FROM pending_track_matches WHERE link_group_id = :linkGroupId")
    suspend fun deleteForGroup(linkGroupId: Long)

    /** Remove all queued rows for one target source. */
    @Query("DELETE FROM pending_track_matches WHERE target_source_id = :targetSourceId")
    suspend fun deleteForSource(targetSourceId: Long)

    /**
     * Remove queued rows whose track id is no longer present in `tracks`.
     */
    @Query("DELETE FROM pending_track_matches WHERE track_id NOT IN (SELECT track_id FROM tracks)")
    suspend fun deleteForMissingTracks()

    /**
     * Same REPLACE semantics: a job with a conflicting key overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertJob(job: CombineMatchJobEntity)

    @Query("DELETE FROM combine_match_jobs WHERE link_group_id = :linkGroupId")
    suspend fun deleteJob(linkGroupId: Long)

    /**
     * Returns null when nothing is queued for this pair.
     */
    @Query("SELECT * FROM pending_track_matches WHERE track_id = :trackId AND target_source_id = :targetSourceId LIMIT 1")
    suspend fun get(trackId: Long, targetSourceId: Long): PendingTrackMatchEntity?

    /**
     * Fetch pending background-match rows for the given tracks and target source.
     */
    @Query("SELECT * FROM pending_track_matches WHERE target_source_id = :targetSourceId AND track_id IN (:trackIds)")
    suspend fun getForTracks(targetSourceId: Long, trackIds: List<Long>): List<PendingTrackMatchEntity>

    /**
     * Returns null when no job is stored for the group.
     */
    @Query("SELECT * FROM combine_match_jobs WHERE link_group_id = :linkGroupId LIMIT 1")
    suspend fun getJob(linkGroupId: Long): CombineMatchJobEntity?

    // Full pending snapshot; not filtered by source.
    @Query("SELECT * FROM pending_track_matches")
    suspend fun getAll(): List<PendingTrackMatchEntity>

    /**
     * Unfiltered snapshot of every job row.
     */
    @Query("SELECT * FROM combine_match_jobs")
    suspend fun getJobs(): List<CombineMatchJobEntity>

    /**
     * Emits the full queue again on every change to pending_track_matches.
     */
    @Query("SELECT * FROM pending_track_matches")
    fun observeAll(): Flow<List<PendingTrackMatchEntity>>

    /**
     * Emits the full job list again on every change to combine_match_jobs.
     */
    @Query("SELECT * FROM combine_match_jobs")
    fun observeJobs(): Flow<List<CombineMatchJobEntity>>
}

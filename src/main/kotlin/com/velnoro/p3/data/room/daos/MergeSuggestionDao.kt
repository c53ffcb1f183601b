package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus

import kotlinx.coroutines.flow.Flow

/**
 * Filters out suggestions whose track on either side no longer exists in tracks. Such rows stay
 * hidden from lists and counts until deleteStaleSuggestions removes them.
 */
private const val BOTH_TRACKS_EXIST =
    "track_id_a IN (SELECT track_id FROM tracks) AND track_id_b IN (SELECT track_id FROM tracks)"

@Dao
interface MergeSuggestionDao {

    /**
     * Inserts the given suggestions, replacing rows that conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(suggestions: List<MergeSuggestionEntity>)

    /**
     * The query reads tracks as well, so the Flow re-emits when either table changes.
     */
    @Query("SELECT * FROM merge_suggestions WHERE status = 'PENDING' AND $BOTH_TRACKS_EXIST ORDER BY score DESC")
    fun observePendingSuggestions(): Flow<List<MergeSuggestionEntity>>

    /**
     * One-shot read of the same count that observePendingCount emits.
     */
    @Query("SELECT COUNT(*) FROM merge_suggestions WHERE status = 'PENDING' AND $BOTH_TRACKS_EXIST")
    suspend fun countPendingSuggestions(): Int

    @Query(
        "SELECT * FROM merge_suggestions WHERE status = 'PENDING' AND $BOTH_TRACKS_EXIST ORDER BY score DESC LIMIT :limit OFFSET :offset"
    )
    /**
     * Equal scores have no secondary order, so rows tied across a page boundary may land on either
     * page.
     */
    suspend fun getPendingSuggestionsPage(limit: Int, offset: Int): List<MergeSuggestionEntity>

    @Query(
        "SELECT * FROM merge_suggestions WHERE status = 'PENDING' AND $BOTH_TRACKS_EXIST ORDER BY score DESC LIMIT :limit"
    )
    suspend fun getPendingSuggestions(limit: Int): List<MergeSuggestionEntity>

    @Query("SELECT COUNT(*) FROM merge_suggestions WHERE status = 'PENDING' AND $BOTH_TRACKS_EXIST")
    fun observePendingCount(): Flow<Int>

    /**
     * Count of pending suggestions whose score is at or above [minScore].
     * Respects the same existence filter as the list.
     */
    @Query("SELECT COUNT(*) FROM merge_suggestions WHERE status = 'PENDING' AND score >= :minScore AND $BOTH_TRACKS_EXIST")
    fun observeAutoMergeableCount(minScore: Double): Flow<Int>

    /**
     * Count of pending suggestions whose score falls in `[minScore, maxScore)`.
     */
    @Query(
        "SELECT COUNT(*) FROM merge_suggestions WHERE status = 'PENDING' AND score >= :minScore AND score < :maxScore AND $BOTH_TRACKS_EXIST"
    )
    /**
     * Half-open range: with 0.8 and 0.95, a score of 0.8 counts and 0.95 does not, so adjacent
     * ranges never count a row twice.
     */
    fun observePendingCountInRange(minScore: Double, maxScore: Double): Flow<Int>

    /**
     * Pending suggestions count for one parent track.
     */
    @Query(
        """
        SELECT COUNT(*) FROM merge_suggestions
        WHERE status = 'PENDING'
          AND (track_id_a = :trackId OR track_id_b = :trackId)
          AND $BOTH_TRACKS_EXIST"""
    )
    fun observePendingCountForTrack(trackId: Long): Flow<Int>

    /**
     * Count pending suggestions touching any parent that has source tracks from
     * one of [sourceTypeIds]. The other side can be a parent from any source.
     */
    @Query(
        """
        SELECT COUNT(*) FROM merge_suggestions
        WHERE status = 'PENDING'
          AND (
            track_id_a IN (
                SELECT DISTINCT parent_track_id FROM source_tracks
                WHERE source_type IN (:sourceTypeIds)
            )
            OR track_id_b IN (
                SELECT DISTINCT parent_track_id FROM source_tracks
                WHERE source_type IN (:sourceTypeIds)
            )
          )
          AND $BOTH_TRACKS_EXIST"""
    )
    /**
     * A suggestion with matching parents on both sides still counts once.
     */
    fun observePendingCountForSourceTypes(sourceTypeIds: List<String>): Flow<Int>

    @Query(
        """
        UPDATE merge_suggestions SET status = :status, updated_at = :updatedAt
        WHERE id = :id
        """
    )
    /**
     * Not status-gated, unlike restoreDismissedSuggestion: this can move any row, MERGED included,
     * to any status.
     */
    suspend fun updateStatus(id: Long, status: MergeSuggestionStatus, updatedAt: Long)

    /**
     * Update the score on a PENDING suggestion. Rows with any other status are
     * left untouched.
     */
    @Query(
        "UPDATE merge_suggestions SET score = :score, updated_at = :updatedAt WHERE id = :id AND status = 'PENDING'"
    )
    /**
     * A non-pending or missing id updates nothing and raises no error.
     */
    suspend fun updatePendingScore(id: Long, score: Double, updatedAt: Long)

    /**
     * Hard-delete a PENDING suggestion.
     */
    @Query("DELETE FROM merge_suggestions WHERE id = :id AND status = 'PENDING'")
    suspend fun deletePendingSuggestion(id: Long)

    /**
     * Restore a DISMISSED or TEMPORARILY_DISMISSED suggestion back to PENDING.
     * Status-gated so a MERGED row is never flipped back to PENDING.
     */
    @Query(
        """
        UPDATE merge_suggestions SET status = 'PENDING', updated_at = :now
        WHERE id = :id AND status IN ('DISMISSED', 'TEMPORARILY_DISMISSED')
        """
    )
    suspend fun restoreDismissedSuggestion(id: Long, now: Long)

    /**
     * Clear any TEMPORARILY_DISMISSED rows back to PENDING.
     */
    @Query(
        """
        UPDATE merge_suggestions
        SET status = 'PENDING', updated_at = :now
        WHERE status = 'TEMPORARILY_DISMISSED'
        """
    )
    suspend fun resetTemporaryDismissals(now: Long)

    /**
     * Mark every PENDING suggestion touching [trackId] on either side as
     * `DISMISSED`.
     */
    @Query(
        """
        UPDATE merge_suggestions SET status = 'DISMISSED', updated_at = :now
        WHERE (track_id_a = :trackId OR track_id_b = :trackId) AND status = 'PENDING'
        """
    )
    /**
     * Rows already MERGED or dismissed keep their status and updated_at.
     */
    suspend fun dismissSuggestionsForTrack(trackId: Long, now: Long)

    /**
     * Hard-delete every merge suggestion (regardless of status) that touches
     * [trackId] on either side.
     */
    @Query("DELETE FROM merge_suggestions WHERE track_id_a = :trackId OR track_id_b = :trackId")
    suspend fun deleteSuggestionsForTrack(trackId: Long)

    /**
     * Flip every PENDING suggestion touching any of [trackIds] to MERGED.
     */
    @Query(
        """
        UPDATE merge_suggestions SET status = 'MERGED', updated_at = :now
        WHERE status = 'PENDING'
          AND (track_id_a IN (:trackIds) OR track_id_b IN (:trackIds))
        """
    )
    /**
     * A suggestion pairing a listed track with an unlisted one is flipped as well.
     */
    suspend fun markPendingSuggestionsMergedForTracks(trackIds: List<Long>, now: Long)

    /** Wipe EVERY suggestion row, PENDING included. */
    @Query("DELETE FROM merge_suggestions")
    suspend fun deleteAll()

    /**
     * Find an existing suggestion row for this exact (a, b) pair, regardless
     * of status.
     */
    @Query(
        """
        SELECT * FROM merge_suggestions
        WHERE track_id_a = :trackIdA AND track_id_b = :trackIdB
        LIMIT 1
        """
    )
    /**
     * Matches the pair in stored order only; a row stored as (b, a) is not found.
     */
    suspend fun findSuggestion(trackIdA: Long, trackIdB: Long): MergeSuggestionEntity?

    @Query("SELECT * FROM merge_suggestions WHERE id = :id LIMIT 1")
    suspend fun findSuggestionById(id: Long): MergeSuggestionEntity?

    /**
     * Full snapshot read. Every suggestion row — regardless of status —
     * with no WHERE clause.
     */
    @Query("SELECT * FROM merge_suggestions")
    suspend fun getAllSuggestions(): List<MergeSuggestionEntity>

    /**
     * Drop every suggestion whose either-side track is missing from
     * `tracks`.
     */
    @Query(
        """
        DELETE FROM merge_suggestions
        WHERE track_id_a NOT IN (SELECT track_id FROM tracks)
           OR track_id_b NOT IN (SELECT track_id FROM tracks)
        """
    )
    /**
     * Removes the rows that BOTH_TRACKS_EXIST already hides, whatever their status.
     */
    suspend fun deleteStaleSuggestions()
}

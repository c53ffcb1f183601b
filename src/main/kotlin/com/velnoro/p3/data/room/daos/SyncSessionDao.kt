package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.SyncSessionEntity

/**
 * Data Access Object for [SyncSessionEntity].
 * Manages sync session tracking and recovery.
 */
@Dao
interface SyncSessionDao {
    /** Insert a new sync session and return its generated session_id. */
    @Insert
    suspend fun insert(entity: SyncSessionEntity): Long

    /** Retrieve an active IN_PROGRESS session for the given source. */
    @Query("SELECT * FROM sync_sessions WHERE source_id = :sourceId AND status = 'IN_PROGRESS' ORDER BY started_at DESC LIMIT 1")
    suspend fun getActiveSession(sourceId: Long): SyncSessionEntity?

    /** Retrieve an interrupted session available for recovery. */
    @Query("SELECT * FROM sync_sessions WHERE source_id = :sourceId AND status = 'INTERRUPTED' ORDER BY started_at DESC LIMIT 1")
    suspend fun getInterruptedSession(sourceId: Long): SyncSessionEntity?

    /** Retrieve a single session by its primary key. */
    @Query("SELECT * FROM sync_sessions WHERE session_id = :sessionId LIMIT 1")
    suspend fun getSessionById(sessionId: Long): SyncSessionEntity?

    /** Update the progress lists for a session. */
    @Query(
        """
        UPDATE sync_sessions 
        SET completed_tag_ids = :completedTagIds, 
            completed_link_group_ids = :completedLinkGroupIds, 
            last_updated_at = :now 
        WHERE session_id = :sessionId
    """,
    )
    /**
     * Replaces both progress strings outright rather than appending, so callers must pass the full
     * accumulated value each time. Status is left unchanged. When no session has this id, nothing
     * is updated and no error is raised.
     */
    suspend fun updateProgress(
        sessionId: Long,
        completedTagIds: String,
        completedLinkGroupIds: String,
        now: Long,
    )

    /**
     * Raises the session's recorded total tag count to [total] when larger than the
     * existing value, and refreshes last_updated_at. A no-op when the session is absent.
     */
    @Query("UPDATE sync_sessions SET total_tag_count = MAX(total_tag_count, :total), last_updated_at = :now WHERE session_id = :sessionId")
    suspend fun raiseTotalTagCount(
        sessionId: Long,
        total: Int,
        now: Long,
    )

    /** Update the status of a session (e.g. COMPLETED, INTERRUPTED). */
    @Query("UPDATE sync_sessions SET status = :status, last_updated_at = :now WHERE session_id = :sessionId")
    suspend fun updateStatus(
        sessionId: Long,
        status: String,
        now: Long,
    )

    /** Mark all in-progress sessions as interrupted. */
    @Query("UPDATE sync_sessions SET status = 'INTERRUPTED', last_updated_at = :now WHERE status = 'IN_PROGRESS'")
    suspend fun markAllInProgressAsInterrupted(now: Long)

    /** Check if a source has any interrupted session. */
    @Query("SELECT COUNT(*) > 0 FROM sync_sessions WHERE source_id = :sourceId AND status = 'INTERRUPTED'")
    suspend fun hasInterruptedSession(sourceId: Long): Boolean

    /** Delete all interrupted sessions for a source. */
    @Query("DELETE FROM sync_sessions WHERE source_id = :sourceId AND status = 'INTERRUPTED'")
    suspend fun deleteInterruptedSessions(sourceId: Long)

    /** Delete all completed sessions for a source. */
    @Query("DELETE FROM sync_sessions WHERE source_id = :sourceId AND status = 'COMPLETED'")
    suspend fun deleteCompletedSessions(sourceId: Long)

    /** Delete a specific session record. */
    @Query("DELETE FROM sync_sessions WHERE session_id = :sessionId")
    suspend fun delete(sessionId: Long)
}

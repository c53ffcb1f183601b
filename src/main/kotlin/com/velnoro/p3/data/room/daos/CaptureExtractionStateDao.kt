/*
 * Room DAO for extraction state rows, keyed by string id and grouped by post_id. Besides upsert,
 * lookup and delete, it streams the states whose status is 'saved' and that point at a track, and
 * joins those states into per-track provenance. It also offers id-ordered pages, row-id lookups
 * and a count for collection backup.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface CaptureExtractionStateDao {

    /**
     * A row that conflicts on a key is replaced, not kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: CaptureExtractionStateEntity)

    @Query("SELECT * FROM capture_extraction_states WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): CaptureExtractionStateEntity?

    @Query("SELECT * FROM capture_extraction_states WHERE post_id = :postId")
    suspend fun getByPostId(postId: String): List<CaptureExtractionStateEntity>

    @Query("SELECT * FROM capture_extraction_states")
    fun observeAll(): Flow<List<CaptureExtractionStateEntity>>

    @Query("DELETE FROM capture_extraction_states WHERE post_id = :postId")
    suspend fun deleteByPostId(postId: String)

    @Query(
        """
        SELECT * FROM capture_extraction_states
        WHERE status = 'saved'
        AND saved_track_sync_id IS NOT NULL
        """
    )
    fun observeSaved(): Flow<List<CaptureExtractionStateEntity>>

    /**
     * The inner joins drop a state whose post or saved track is missing. The left join keeps a
     * state with no parse and gives it a null authorHandle. A post with several parses yields one
     * row per parse.
     */
    @Query(
        """
        SELECT t.track_id AS trackId, p.provider AS provider, p.source_url AS sourceUrl,
            parse.author_handle AS authorHandle, p.created_at_ms AS capturedAtMs
        FROM capture_extraction_states s
        INNER JOIN capture_posts p ON p.id = s.post_id
        LEFT JOIN capture_post_parses parse ON parse.post_id = p.id
        INNER JOIN tracks t ON t.sync_id = s.saved_track_sync_id
        WHERE s.status = 'saved'
        AND s.saved_track_sync_id IS NOT NULL
        """
    )
    fun observeResolvedCaptureProvenance(): Flow<List<TrackCaptureProvenanceRow>>

    /**
     * Ordering by id keeps offset paging stable: limit 100 with offset 200 returns the 201st to
     * 300th rows in id order, as long as no rows change between calls.
     */
    @Query(
        """
        SELECT * FROM capture_extraction_states
        ORDER BY id ASC
        LIMIT :limit OFFSET :offset
        """
    )
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<CaptureExtractionStateEntity>

    @Query("SELECT * FROM capture_extraction_states WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<CaptureExtractionStateEntity>

    @Query("SELECT COUNT(*) FROM capture_extraction_states")
    suspend fun countAll(): Long

    @Query("DELETE FROM capture_extraction_states WHERE id = :id")
    suspend fun deleteById(id: String)
}

/*
 * Reads and writes the source_track_tags membership rows, which link a source track to a tag
 * identified by tag_source, source_id and tag_id_at_source, each with a status. Live rows are
 * ACTIVE, PENDING_ADDITION or SYNCED_UNAVAILABLE. Removal is two-phase: a row is marked
 * PENDING_REMOVAL, then the per-source queries read and delete those rows, while additions are
 * promoted to ACTIVE. Count and parent-track queries join source_tracks so that sibling source
 * tracks of one parent are counted once. upsertStatus combines insertIgnore and updateStatus into
 * one transaction.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface SourceTrackTagDao {

    /**
     * On a key conflict, SQLite's REPLACE deletes the existing row and inserts this one, so the
     * stored status is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: SourceTrackTagEntity)

    /**
     * Leaves an existing conflicting row untouched, including its status; upsertStatus relies on
     * this and then sets the status separately.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(entity: SourceTrackTagEntity)

    /**
     * Same REPLACE behaviour as insert, applied to every entity in the list.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<SourceTrackTagEntity>)

    @Query("SELECT * FROM source_track_tags WHERE source_track_id = :sourceTrackId")
    suspend fun getBySourceTrackId(sourceTrackId: Long): List<SourceTrackTagEntity>

    @Query("SELECT * FROM source_track_tags WHERE source_track_id IN (:sourceTrackIds)")
    suspend fun getBySourceTrackIds(sourceTrackIds: List<Long>): List<SourceTrackTagEntity>

    /**
     * Not suspend: Room re-runs the query and emits a new list whenever source_track_tags changes.
     */
    @Query("SELECT * FROM source_track_tags WHERE source_track_id IN (:sourceTrackIds)")
    fun observeBySourceTrackIds(sourceTrackIds: List<Long>): Flow<List<SourceTrackTagEntity>>

    @Query("SELECT * FROM source_track_tags ORDER BY source_track_id ASC, source_id ASC, tag_id_at_source ASC")
    suspend fun getAll(): List<SourceTrackTagEntity>

    /**
     * The fixed three-column ordering keeps pages stable while the table is unchanged. For
     * example, limit 500 and offset 1000 returns the 1001st through 1500th rows.
     */
    @Query("SELECT * FROM source_track_tags ORDER BY source_track_id ASC, source_id ASC, tag_id_at_source ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceTrackTagEntity>

    /**
     * Selects by SQLite's implicit rowid. That value changes when REPLACE deletes and re-inserts a
     * row.
     */
    @Query("SELECT * FROM source_track_tags WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceTrackTagEntity>

    @Query("SELECT COUNT(*) FROM source_track_tags")
    suspend fun countAll(): Long

    @Query(
        """
        SELECT * FROM source_track_tags
        WHERE source_track_id IN (:sourceTrackIds)
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    )
    /**
     * Despite the name, this returns all three live statuses, not only ACTIVE; only
     * PENDING_REMOVAL rows are left out.
     */
    suspend fun getActiveBySourceTrackIds(sourceTrackIds: List<Long>): List<SourceTrackTagEntity>

    /** All source track tag rows for a specific tag (any status). */
    @Query(
        """
        SELECT * FROM source_track_tags
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
    """
    )
    /**
     * The tag key is matched on all three columns, so the same tag_id_at_source under another
     * source_id is a different tag.
     */
    suspend fun getByTag(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    ): List<SourceTrackTagEntity>

    @Query(
        """
        DELETE FROM source_track_tags
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
    """
    )
    /**
     * Removes a single membership outright, whatever its status, skipping the PENDING_REMOVAL
     * phase.
     */
    suspend fun delete(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    )

    /**
     * Removes every membership of the source track, in any status.
     */
    @Query("DELETE FROM source_track_tags WHERE source_track_id = :sourceTrackId")
    suspend fun deleteBySourceTrackId(sourceTrackId: Long)

    @Query(
        """
        INSERT OR IGNORE INTO source_track_tags (
            source_track_id,
            tag_source,
            source_id,
            tag_id_at_source,
            status
        )
        SELECT
            :toSourceTrackId,
            tag_source,
            source_id,
            tag_id_at_source,
            status
        FROM source_track_tags
        WHERE source_track_id = :fromSourceTrackId
    """
    )
    /**
     * Duplicates each membership of the source track, statuses included (even PENDING_REMOVAL),
     * onto the target. INSERT OR IGNORE skips any row that conflicts with one the target already
     * has, so the target's existing status wins.
     */
    suspend fun copyMembershipsToSourceTrack(
        fromSourceTrackId: Long,
        toSourceTrackId: Long,
    )

    /** Updates the status of an existing membership row. */
    @Query(
        """
        UPDATE source_track_tags SET status = :status
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
    """
    )
    /**
     * Has no effect when no row matches the four-part key; upsertStatus inserts first for that
     * reason.
     */
    suspend fun updateStatus(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        status: CrossRefStatus,
    )

    /**
     * Marks an ACTIVE or SYNCED_UNAVAILABLE membership as PENDING_REMOVAL.
     */
    @Query(
        """
        UPDATE source_track_tags SET status = 'PENDING_REMOVAL'
        WHERE source_track_id = :sourceTrackId
          AND tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND status IN ('ACTIVE', 'SYNCED_UNAVAILABLE')
    """
    )
    /**
     * Rows in PENDING_ADDITION, or already in PENDING_REMOVAL, are left unchanged, and a missing
     * row is a no-op.
     */
    suspend fun markAsPendingRemoval(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    )

    /** All PENDING_REMOVAL rows for a specific source account. */
    @Query(
        """
        SELECT * FROM source_track_tags
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND status = 'PENDING_REMOVAL'
    """
    )
    /**
     * Must be read before deletePendingRemovalRowsForSource runs for the same source, since that
     * call empties this result.
     */
    suspend fun getPendingRemovalRowsForSource(
        tagSource: SourceTypeEntity,
        sourceId: Long,
    ): List<SourceTrackTagEntity>

    /** Deletes all PENDING_REMOVAL rows for a specific source account. */
    @Query(
        """
        DELETE FROM source_track_tags
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND status = 'PENDING_REMOVAL'
    """
    )
    /**
     * Spans every tag of the source account, not just one tag.
     */
    suspend fun deletePendingRemovalRowsForSource(tagSource: SourceTypeEntity, sourceId: Long)

    /**
     * Promotes all PENDING_ADDITION rows for a specific source account to ACTIVE.
     */
    @Query(
        """
        UPDATE source_track_tags SET status = 'ACTIVE'
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND status = 'PENDING_ADDITION'
    """
    )
    /**
     * Spans every tag of this source account. Rows in other statuses are not touched.
     */
    suspend fun promotePendingAdditionsForSource(tagSource: SourceTypeEntity, sourceId: Long)

    /**
     * Deletes PENDING_ADDITION rows for a specific tag.
     */
    @Query(
        """
        DELETE FROM source_track_tags
        WHERE tag_source = :tagSource
          AND source_id = :sourceId
          AND tag_id_at_source = :tagIdAtSource
          AND status = 'PENDING_ADDITION'
    """
    )
    /**
     * Undoes additions that were not yet promoted for one tag; rows in any other status stay.
     */
    suspend fun deletePendingAdditionsForTag(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    )

    /** Count of distinct parent tracks tagged with this tag. PENDING_REMOVAL excluded. */
    @Query(
        """
        SELECT COUNT(DISTINCT st.parent_track_id)
        FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE stt.tag_source = :tagSource AND stt.source_id = :sourceId
          AND stt.tag_id_at_source = :tagIdAtSource
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    )
    /**
     * COUNT(DISTINCT parent_track_id) counts a parent once. Two source tracks of the same parent
     * both tagged give 1, not 2. The Flow re-emits when either joined table changes.
     */
    fun observeTrackCount(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    ): Flow<Int>

    /**
     * Count of distinct parent tracks accessible on the tag's source account
     * (source_track.id_at_source != '').
     */
    @Query(
        """
        SELECT COUNT(DISTINCT st.parent_track_id)
        FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE stt.tag_source = :tagSource AND stt.source_id = :sourceId
          AND stt.tag_id_at_source = :tagIdAtSource
          AND st.id_at_source != ''
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    )
    /**
     * Uses the same filters as observeTrackCount plus one more condition, so its value is never
     * larger than that count for the same tag.
     */
    fun observeAvailableTrackCount(
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    ): Flow<Int>

    /**
     * Union count of distinct parent tracks across all tag rows in the same link group.
     * PENDING_REMOVAL excluded.
     */
    @Query(
        """
        SELECT COUNT(DISTINCT st.parent_track_id)
        FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        INNER JOIN tags t
            ON stt.tag_source = t.tag_source
            AND stt.source_id = t.source_id
            AND stt.tag_id_at_source = t.tag_id_at_source
        WHERE t.link_group_id = :linkGroupId
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    )
    /**
     * Joins each membership to the tags row with the same three-column key and keeps the link
     * group. A parent tagged by several linked tags counts once. For example, tag A on parents
     * {1,2} and tag B on {2,3} give 3.
     */
    fun observeLinkedUnionTrackCount(linkGroupId: Long): Flow<Int>

    /**
     * Returns all distinct parent track IDs that have a live membership for the given tag
     * (ACTIVE, PENDING_ADDITION, or SYNCED_UNAVAILABLE). PENDING_REMOVAL excluded.
     */
    @Query(
        """
        SELECT DISTINCT st.parent_track_id
        FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE stt.tag_id_at_source = :tagIdAtSource
          AND stt.tag_source = :tagSource
          AND stt.source_id = :sourceId
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    )
    /**
     * Parameter order differs from getByTag: tagIdAtSource comes first here.
     */
    suspend fun getParentTrackIdsForTag(
        tagIdAtSource: String,
        tagSource: SourceTypeEntity,
        sourceId: Long,
    ): List<Long>

    /**
     * Returns live memberships for all source tracks belonging to a parent track.
     * PENDING_REMOVAL excluded.
     */
    @Query(
        """
        SELECT stt.* FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE st.parent_track_id = :parentTrackId
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    )
    /**
     * Gathers memberships from every source track whose parent_track_id matches, not just one
     * source track.
     */
    suspend fun getActiveByParentTrackId(parentTrackId: Long): List<SourceTrackTagEntity>

    /**
     * Promotes PENDING_REMOVAL rows to ACTIVE for all source tracks belonging to [parentTrackId]
     * for the given tag.
     */
    @Query(
        """
        UPDATE source_track_tags SET status = 'ACTIVE'
        WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
          AND status = 'PENDING_REMOVAL'
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = :parentTrackId
          )
    """
    )
    /**
     * Only PENDING_REMOVAL rows flip to ACTIVE. The subquery covers every source track of the
     * parent, so sibling source tracks are restored together.
     */
    suspend fun restoreAllForParentTrack(
        parentTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    )

    /**
     * Deletes all rows of the given tag, whatever their status, for source tracks belonging
     * to [parentTrackId].
     */
    @Query(
        """
        DELETE FROM source_track_tags
        WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = :parentTrackId
          )
    """
    )
    /**
     * Deletes across all source tracks of the parent, including live rows, unlike the
     * status-filtered deletes above.
     */
    suspend fun deleteAllForParentTrack(
        parentTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
    )

    /**
     * Returns all live memberships (ACTIVE, PENDING_ADDITION, SYNCED_UNAVAILABLE) for source tracks
     * belonging to [parentTrackId].
     */
    @Query(
        """
        SELECT stt.* FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE st.parent_track_id = :parentTrackId
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    )
    /**
     * Runs the same SQL as getActiveByParentTrackId, so both return the same rows.
     */
    suspend fun getLiveTagsForParentTrack(parentTrackId: Long): List<SourceTrackTagEntity>

    /**
     * Atomically inserts a membership row if it doesn't exist, then always sets its status.
     */
    @Transaction
    suspend fun upsertStatus(
        sourceTrackId: Long,
        tagSource: SourceTypeEntity,
        sourceId: Long,
        tagIdAtSource: String,
        status: CrossRefStatus,
    ) {
        // Creates the row when it is absent. An existing row keeps its prior status here, because
        // IGNORE does not overwrite it.
        insertIgnore(
            SourceTrackTagEntity(
                sourceTrackId = sourceTrackId,
                tagSource = tagSource,
                sourceId = sourceId,
                tagIdAtSource = tagIdAtSource,
                status = status,
            )
        )
        // Needed for the case where the row already existed. For a new row it rewrites the same
        // status. Because both steps run in one transaction, the row is never seen with the old
        // status after the insert. Unlike REPLACE, the existing row is updated in place instead of
        // deleted and re-inserted.
        updateStatus(
            sourceTrackId = sourceTrackId,
            tagSource = tagSource,
            sourceId = sourceId,
            tagIdAtSource = tagIdAtSource,
            status = status,
        )
    }
}

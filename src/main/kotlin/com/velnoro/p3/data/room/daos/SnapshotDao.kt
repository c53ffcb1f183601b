package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction
import com.velnoro.p3.data.room.entities.SnapshotEntity

/**
 * A tag can hold several snapshot rows, since replace only prunes after inserting. get returns the
 * one with the highest snapshot_id, or null when the tag has none.
 */
@Dao
interface SnapshotDao {

    // ---------------------------------------------------------------------
    // Reads
    // ---------------------------------------------------------------------

    @Query("SELECT * FROM snapshots WHERE source_id = :sourceId AND tag_id_at_source = :tagIdAtSource ORDER BY snapshot_id DESC LIMIT 1")
    suspend fun get(sourceId: Long, tagIdAtSource: String): SnapshotEntity?

    // ---------------------------------------------------------------------
    // Collection backup
    // ---------------------------------------------------------------------

    /**
     * Paged snapshot rows for backup generation.
     * Ordered by (source_id, tag_id_at_source, snapshot_id).
     */
    @Query("SELECT * FROM snapshots ORDER BY source_id ASC, tag_id_at_source ASC, snapshot_id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SnapshotEntity>

    /**
     * Returns SnapshotEntity rows identified by SQLite implicit rowids.
     */
    @Query("SELECT * FROM snapshots WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SnapshotEntity>

    /** Count of all snapshot rows. */
    @Query("SELECT COUNT(*) FROM snapshots")
    suspend fun countAll(): Long

    // ---------------------------------------------------------------------
    // Writes
    // ---------------------------------------------------------------------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SnapshotEntity): Long

    /**
     * Returns the distinct tag ids that have a stored snapshot under the given [sourceId].
     * Returns an empty list for sources without snapshots.
     */
    @Query("SELECT DISTINCT tag_id_at_source FROM snapshots WHERE source_id = :sourceId")
    suspend fun getAllIdsForSource(sourceId: Long): List<String>

    /**
     * Deletes all snapshots for a given tag.
     */
    @Query("DELETE FROM snapshots WHERE source_id = :sourceId AND tag_id_at_source = :tagIdAtSource")
    suspend fun delete(sourceId: Long, tagIdAtSource: String)

    /**
     * If no row of the tag has keepSnapshotId, every snapshot of that tag is removed.
     */
    @Query("DELETE FROM snapshots WHERE source_id = :sourceId AND tag_id_at_source = :tagIdAtSource AND snapshot_id != :keepSnapshotId")
    suspend fun deleteExcept(sourceId: Long, tagIdAtSource: String, keepSnapshotId: Long)

    /** Stores [entity] and removes every other snapshot of the same tag; returns the new snapshot id. */
    @Transaction
    suspend fun replace(entity: SnapshotEntity): Long {
        // REPLACE makes this the SQLite rowid of the written row. deleteExcept compares it with
        // snapshot_id, so the two must match.
        val snapshotId = upsert(entity)
        // Runs after the insert, in one transaction, so the tag always keeps at least the new
        // snapshot.
        deleteExcept(entity.sourceId, entity.tagIdAtSource, snapshotId)
        return snapshotId
    }
}

/*
 * Declares the Room data access for the link_groups table: single-row insert, update and delete,
 * lookups by id or uuid, a full listing and a row count. The two backup queries either page
 * through rows by id or fetch an explicit set of rowids.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Update
import com.velnoro.p3.data.room.entities.LinkGroupEntity

@Dao
interface LinkGroupDao {
    /**
     * ABORT makes an insert that hits a conflicting row fail with an exception instead of
     * replacing the row; on success the new row's id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(group: LinkGroupEntity): Long

    /**
     * Returns how many rows matched the entity's primary key, so 0 means nothing was updated.
     */
    @Update
    suspend fun update(group: LinkGroupEntity): Int

    /**
     * Returns the number of deleted rows, 0 when no group has this id.
     */
    @Query("DELETE FROM link_groups WHERE id = :id")
    suspend fun delete(id: Long): Int

    /**
     * Yields null when no row has this id.
     */
    @Query("SELECT * FROM link_groups WHERE id = :id")
    suspend fun getById(id: Long): LinkGroupEntity?

    @Query("SELECT * FROM link_groups WHERE uuid = :uuid")
    suspend fun getByUuid(uuid: String): LinkGroupEntity?

    @Query("SELECT * FROM link_groups ORDER BY id ASC")
    suspend fun getAll(): List<LinkGroupEntity>

    /** Offset page of groups for collection backup. */
    @Query("SELECT * FROM link_groups ORDER BY id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<LinkGroupEntity>

    /** Loads the groups with the given rowids for collection backup. */
    @Query("SELECT * FROM link_groups WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<LinkGroupEntity>

    @Query("SELECT COUNT(*) FROM link_groups")
    suspend fun countAll(): Long
}

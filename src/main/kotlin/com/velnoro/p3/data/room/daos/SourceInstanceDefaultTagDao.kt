/*
 * Room DAO for the source_default_tags table, which links a source instance (source_id) to tags
 * keyed by tag source, tag source id and tag id at the source. Callers read a source's links once
 * or as a Flow, and backup reads all rows in a fixed order, by page or by rowid.
 * replaceDefaultTags clears a source's links and inserts the new set inside one transaction.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction

import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface SourceInstanceDefaultTagDao {

    /**
     * With IGNORE, a row that conflicts with an existing one is skipped without error instead of
     * replacing it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(crossRef: SourceDefaultTagEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(crossRefs: List<SourceDefaultTagEntity>)

    @Query("""
        DELETE FROM source_default_tags
        WHERE source_id = :sourceId
        """)
    suspend fun deleteAllForSourceInstance(sourceId: Long)

    @Query("""
        DELETE FROM source_default_tags
        WHERE source_id = :sourceId
          AND tag_source = :tagSource
          AND tag_source_id = :tagSourceId
          AND tag_id_at_source = :tagIdAtSource
        """)
    /**
     * Removes only the link matching all four columns; if nothing matches, nothing is deleted.
     */
    suspend fun delete(
        sourceId: Long,
        tagSource: SourceTypeEntity,
        tagSourceId: Long,
        tagIdAtSource: String,
    )

    @Query("""
        SELECT * FROM source_default_tags
        WHERE source_id = :sourceId
        """)
    suspend fun getDefaultTagIdsForSourceInstance(
        sourceId: Long,
    ): List<SourceDefaultTagEntity>

    @Query("""
        SELECT * FROM source_default_tags
        WHERE source_id = :sourceId
        """)
    /**
     * The Flow emits again whenever Room sees source_default_tags change.
     */
    fun observeDefaultTagIdsForSourceInstance(
        sourceId: Long,
    ): Flow<List<SourceDefaultTagEntity>>

    @Query("SELECT * FROM source_default_tags ORDER BY source_id ASC, tag_source_id ASC, tag_id_at_source ASC")
    suspend fun getAll(): List<SourceDefaultTagEntity>

    /**
     * The fixed ordering keeps paging consistent: limit 100 with offset 200 returns rows 201 to
     * 300 of that order.
     */
    @Query(
        "SELECT * FROM source_default_tags ORDER BY source_id ASC, tag_source_id ASC, tag_id_at_source ASC " +
            "LIMIT :limit OFFSET :offset"
    )
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceDefaultTagEntity>

    @Query("SELECT * FROM source_default_tags WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceDefaultTagEntity>

    @Query("SELECT COUNT(*) FROM source_default_tags")
    suspend fun countAll(): Long

    @Transaction
    suspend fun replaceDefaultTags(
        sourceId: Long,
        crossRefs: List<SourceDefaultTagEntity>,
    ) {
        // Deleting first means an empty list leaves the source with no default tags, and insertAll
        // is skipped in that case.
        deleteAllForSourceInstance(sourceId)
        if (crossRefs.isNotEmpty()) {
            insertAll(crossRefs)
        }
    }
}

/*
 * Room queries for the visibility_overrides table. Single-override reads and deletes match all
 * four of entity kind, source type, source id and entity id at source. The per-source methods
 * match only source type and id. getOverridesForEntities matches only kind and ids, so it can
 * return rows from several sources. Backup reads either page through a sorted listing or fetch
 * rows by SQLite rowid.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Upsert
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind

@Dao
interface VisibilityOverrideDao {

    /**
     * Inserts the row, or updates the stored one when its key already exists.
     */
    @Upsert()
    suspend fun upsert(entity: VisibilityOverrideEntity)

    @Query(
        """
        SELECT * FROM visibility_overrides
        WHERE entity_kind = :entityKind
          AND source_type = :sourceType
          AND source_id = :sourceId
          AND entity_id_at_source = :entityIdAtSource
        LIMIT 1
        """
    )
    /**
     * Returns null when nothing matches, and LIMIT 1 keeps the result to one row.
     */
    suspend fun getOverride(
        entityKind: VisibilityOverrideEntityKind,
        sourceType: SourceTypeEntity,
        sourceId: Long,
        entityIdAtSource: String,
    ): VisibilityOverrideEntity?

    @Query(
        """
        SELECT * FROM visibility_overrides
        WHERE entity_kind = :entityKind
          AND entity_id_at_source IN (:entityIdsAtSource)
        """
    )
    suspend fun getOverridesForEntities(
        entityKind: VisibilityOverrideEntityKind,
        entityIdsAtSource: List<String>,
    ): List<VisibilityOverrideEntity>

    @Query(
        """
        DELETE FROM visibility_overrides
        WHERE entity_kind = :entityKind
          AND source_type = :sourceType
          AND source_id = :sourceId
          AND entity_id_at_source = :entityIdAtSource
        """
    )
    suspend fun deleteOverride(
        entityKind: VisibilityOverrideEntityKind,
        sourceType: SourceTypeEntity,
        sourceId: Long,
        entityIdAtSource: String,
    )

    @Query(
        """
        SELECT * FROM visibility_overrides
        WHERE source_type = :sourceType
          AND source_id = :sourceId
        ORDER BY entity_kind ASC, entity_id_at_source ASC
        """
    )
    suspend fun getAllForSource(
        sourceType: SourceTypeEntity,
        sourceId: Long,
    ): List<VisibilityOverrideEntity>

    @Query(
        """
        SELECT * FROM visibility_overrides
        ORDER BY entity_kind ASC, source_type ASC, source_id ASC, entity_id_at_source ASC
        LIMIT :limit OFFSET :offset
        """
    )
    /**
     * Rows are sorted by kind, source type, source id and entity id before LIMIT and OFFSET apply,
     * so limit 50 with offset 100 returns the 101st to 150th rows of that sort.
     */
    suspend fun getPagedForCollectionBackup(
        limit: Int,
        offset: Int,
    ): List<VisibilityOverrideEntity>

    /**
     * Ids with no row are skipped, and without ORDER BY the result order is not fixed.
     */
    @Query("SELECT * FROM visibility_overrides WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<VisibilityOverrideEntity>

    @Query("SELECT COUNT(*) FROM visibility_overrides")
    suspend fun countAll(): Long

    @Query(
        """
        DELETE FROM visibility_overrides
        WHERE source_type = :sourceType
          AND source_id = :sourceId
        """
    )
    suspend fun deleteAllForSource(
        sourceType: SourceTypeEntity,
        sourceId: Long,
    )
}

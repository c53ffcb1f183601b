/*
 * Reads and writes per-entity metadata rows in entity_metadata, each keyed by entity type, entity
 * id, source, optional source id and meta key. Plain inserts replace conflicting rows, while
 * upsertMetadataValue combines a targeted update with an ignoring insert inside one transaction. A
 * null sourceId means different things per query: the update matches only rows whose source_id is
 * null, while the select and the two scoped deletes treat it as matching every source id.
 */
package com.velnoro.p3.data.local.dao

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction

import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

@Dao
interface EntityMetadataDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(metadata: EntityMetadata): Long

    /**
     * Returns -1 when the row was skipped because of a conflict; upsertMetadataValue relies on
     * this.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(metadata: EntityMetadata): Long

    @Query(
        """
        UPDATE entity_metadata
        SET meta_value = :metaValue
        WHERE entity_type = :entityType
          AND entity_id = :entityIdAtSource
          AND source = :source
          AND ((:sourceId IS NULL AND source_id IS NULL) OR source_id = :sourceId)
          AND meta_key = :metaKey
        """
    )
    /**
     * Returns the number of rows changed. The explicit IS NULL branch is needed because source_id
     * = NULL is never true in SQL, so without it rows that have no source id could not be updated.
     */
    suspend fun updateMetadataValue(
        entityType: MetadataEntityType,
        entityIdAtSource: String,
        source: SourceTypeEntity,
        sourceId: Long?,
        metaKey: String,
        metaValue: String,
    ): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(metadata: List<EntityMetadata>)

    @Query(
        """
        SELECT * FROM entity_metadata 
        WHERE entity_id = :entityIdAtSource 
        AND entity_type = :entityType 
        AND source = :source
        AND (:sourceId IS NULL OR source_id = :sourceId)
    """
    )
    /**
     * With a null sourceId this returns the entity's metadata under every source id of that
     * source, not only rows whose source_id is null.
     */
    suspend fun getMetadataForEntityAtSource(
        entityType: MetadataEntityType,
        entityIdAtSource: String,
        source: SourceTypeEntity,
        sourceId: Long?,
    ): List<EntityMetadata>

    /**
     * Filters by type and id only, so rows from all sources and source ids come back mixed
     * together.
     */
    @Query("SELECT * FROM entity_metadata WHERE entity_type = :entityType AND entity_id IN (:entityIdsAtSource)")
    suspend fun getMetadataForEntities(
        entityType: MetadataEntityType,
        entityIdsAtSource: List<String>,
    ): List<EntityMetadata>

    @Query(
        """
        DELETE FROM entity_metadata 
        WHERE entity_id = :entityId 
        AND entity_type = :entityType 
        AND source = :source
        AND (:sourceId IS NULL OR source_id = :sourceId)
    """
    )
    /**
     * A null sourceId deletes the entity's rows for that source under every source id.
     */
    suspend fun deleteMetadataForEntityAtSource(
        entityId: String,
        entityType: MetadataEntityType,
        source: SourceTypeEntity,
        sourceId: Long?,
    )

    @Query(
        """
        DELETE FROM entity_metadata
        WHERE entity_id = :entityId
        AND entity_type = :entityType
        AND source = :source
        AND (:sourceId IS NULL OR source_id = :sourceId)
        AND meta_key NOT IN (:protectedKeys)
    """
    )
    /**
     * Same matching as deleteMetadataForEntityAtSource, but rows whose meta_key is in
     * protectedKeys are kept.
     */
    suspend fun deleteMetadataForEntityAtSourceExcept(
        entityId: String,
        entityType: MetadataEntityType,
        source: SourceTypeEntity,
        sourceId: Long?,
        protectedKeys: Collection<String>,
    )

    @Query(
        """
        DELETE FROM entity_metadata
        WHERE entity_id = :entityId
          AND entity_type = :entityType
          AND meta_key = :metaKey
          AND source = :source
          AND source_id = :sourceId
    """
    )
    /**
     * sourceId is required here, and source_id = :sourceId never matches a null source_id, so rows
     * without a source id cannot be deleted through this method.
     */
    suspend fun deleteMetadataValueAtSource(
        entityId: String,
        entityType: MetadataEntityType,
        metaKey: String,
        source: SourceTypeEntity,
        sourceId: Long,
    )

    /**
     * All steps run in one transaction, so the update, the insert and the retry work on a
     * consistent table.
     */
    @Transaction
    suspend fun upsertMetadataValue(
        entityType: MetadataEntityType,
        entityIdAtSource: String,
        source: SourceTypeEntity,
        sourceId: Long?,
        metaKey: String,
        metaValue: String,
    ) {
        // Updating first changes an existing row in place rather than deleting and reinserting it
        // as the REPLACE insert would; zero means no row matched the full key.
        val updated = updateMetadataValue(entityType, entityIdAtSource, source, sourceId, metaKey, metaValue)
        if (updated == 0) {
            val inserted = insertIfAbsent(
                EntityMetadata(
                    entityType = entityType,
                    entityId = entityIdAtSource,
                    source = source,
                    sourceId = sourceId,
                    metaKey = metaKey,
                    metaValue = metaValue,
                )
            )
            // The insert was ignored because a row appeared meanwhile; update that row instead.
            if (inserted < 0) {
                updateMetadataValue(entityType, entityIdAtSource, source, sourceId, metaKey, metaValue)
            }
        }
    }
}

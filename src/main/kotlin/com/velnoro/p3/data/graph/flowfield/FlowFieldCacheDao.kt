/*
 * Room DAO over the flow_field_artifacts table, read through newestCompatible and written through
 * replaceAndPrune, which commits the insert and the trim together in one transaction.
 */
package com.velnoro.p3.data.graph.flowfield

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction

@Dao
interface FlowFieldCacheDao {
    /**
     * REPLACE overwrites any existing row with the same cache_key primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: FlowFieldCacheEntity)

    @Query(
        """
        SELECT * FROM flow_field_artifacts
        WHERE pipeline_version = :pipelineVersion
          AND layout_config_hash = :layoutConfigHash
          AND artifact_version = :artifactVersion
        ORDER BY created_at_epoch_ms DESC, cache_key DESC
        LIMIT 1
        """
    )
    /**
     * Returns the newest row matching all three values, with cache_key breaking ties between equal
     * timestamps, or null when none match.
     */
    suspend fun newestCompatible(
        pipelineVersion: Int,
        layoutConfigHash: String,
        artifactVersion: Int,
    ): FlowFieldCacheEntity?

    @Query("DELETE FROM flow_field_artifacts WHERE cache_key = :cacheKey")
    suspend fun delete(cacheKey: String)

    /**
     * Keeps the retainCount newest rows by the same ordering: with 5 rows and retainCount 3 the 2
     * oldest go, and retainCount 0 deletes every row.
     */
    @Query(
        """
        DELETE FROM flow_field_artifacts
        WHERE cache_key NOT IN (
            SELECT cache_key FROM flow_field_artifacts
            ORDER BY created_at_epoch_ms DESC, cache_key DESC
            LIMIT :retainCount
        )
        """
    )
    suspend fun prune(retainCount: Int)

    @Transaction
    suspend fun replaceAndPrune(
        entity: FlowFieldCacheEntity,
        retainCount: Int,
    ) {
        insert(entity)
        prune(retainCount)
    }
}

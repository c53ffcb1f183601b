/*
 * Reads and writes usage statistics in tag_usage_stats, where a tag is matched by its source,
 * source id and id at source.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Query
import androidx.room3.Upsert

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagUsageStatsEntity

@Dao
interface TagUsageStatsDao {

    /**
     * Inserts the row, or updates the existing one that has the same primary key.
     */
    @Upsert
    suspend fun upsert(stats: TagUsageStatsEntity)

    /**
     * Returns null when no row matches all three values.
     */
    @Query("SELECT * FROM tag_usage_stats WHERE tag_source = :tagSource AND source_id = :sourceId AND tag_id_at_source = :tagIdAtSource")
    suspend fun getStats(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): TagUsageStatsEntity?
}

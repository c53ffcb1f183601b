/*
 * Defines the Room table combine_match_jobs, with one row per link group id holding a stopped flag
 * and an update time.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Room stores the Boolean stopped as an integer column, 1 for true and 0 for false.
 */
@Entity(tableName = "combine_match_jobs")
data class CombineMatchJobEntity(
    @PrimaryKey
    @ColumnInfo(name = "link_group_id")
    val linkGroupId: Long,
    @ColumnInfo(name = "stopped")
    val stopped: Boolean,
    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long,
)

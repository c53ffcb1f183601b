package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Suggestion that two tracks should be merged, with a score and a
 * [MergeSuggestionStatus].
 */
@Entity(tableName = "merge_suggestions")
data class MergeSuggestionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "track_id_a") val trackIdA: Long,
    @ColumnInfo(name = "track_id_b") val trackIdB: Long,
    @ColumnInfo(name = "score") val score: Double,
    @ColumnInfo(name = "status") val status: MergeSuggestionStatus,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    /** Merge origin as a String, or null when unspecified. */
    @ColumnInfo(name = "merge_origin", defaultValue = "NULL") val mergeOrigin: String? = null,
)

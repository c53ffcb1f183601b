/*
 * Room table row for a pending match of one local track against one target source, holding its
 * status, an optional confidence, a flag for whether it came from an ID map, and several text
 * columns that store JSON as plain strings.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity

/**
 * The key is only track_id plus target_source_id, so target_source_type is not part of uniqueness:
 * a track can hold at most one row per target source ID, whatever type that row names.
 */
@Entity(
    tableName = "pending_track_matches",
    primaryKeys = ["track_id", "target_source_id"],
)
data class PendingTrackMatchEntity(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "target_source_type") val targetSourceType: String,
    @ColumnInfo(name = "target_source_id") val targetSourceId: Long,
    @ColumnInfo(name = "link_group_id") val linkGroupId: Long?,
    @ColumnInfo(name = "target_tag_id_at_source") val targetTagIdAtSource: String?,
    @ColumnInfo(name = "status") val status: String,
    @ColumnInfo(name = "confidence") val confidence: Int?,
    @ColumnInfo(name = "from_id_map") val fromIdMap: Boolean,
    @ColumnInfo(name = "found_json") val foundJson: String?,
    @ColumnInfo(name = "rejected_json") val rejectedJson: String?,
    @ColumnInfo(name = "queries_json") val queriesJson: String?,
    @ColumnInfo(name = "miss_id") val missId: String?,
    @ColumnInfo(name = "store_offers_json") val storeOffersJson: String?,
    @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long,
)

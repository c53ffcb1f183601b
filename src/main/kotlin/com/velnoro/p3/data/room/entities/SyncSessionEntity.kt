package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * One sync run of a source: which tags and link groups it has finished, so an interrupted run can
 * resume. [status] is IN_PROGRESS, INTERRUPTED or COMPLETED; the id lists are JSON arrays.
 */
@Entity(tableName = "sync_sessions")
data class SyncSessionEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "session_id")
    val sessionId: Long = 0,

    @ColumnInfo(name = "source_id")
    val sourceId: Long,

    @ColumnInfo(name = "completed_tag_ids")
    val completedTagIds: String,

    @ColumnInfo(name = "completed_link_group_ids")
    val completedLinkGroupIds: String,

    @ColumnInfo(name = "total_tag_count")
    val totalTagCount: Int,

    @ColumnInfo(name = "started_at")
    val startedAt: Long,

    @ColumnInfo(name = "last_updated_at")
    val lastUpdatedAt: Long,

    @ColumnInfo(name = "status")
    val status: String,
)

package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

/** Query result row describing one playlist entry together with its track and membership data. */
data class PlaylistEntryRow(
    @ColumnInfo(name = "parentTrackId")
    val parentTrackId: Long,

    // Track identity
    @ColumnInfo(name = "sourceTrackId")
    val sourceTrackId: Long,
    @ColumnInfo(name = "trackSourceType")
    val trackSourceType: SourceTypeEntity,
    @ColumnInfo(name = "trackSourceId")
    val trackSourceId: Long,

    // Source coordinates
    @ColumnInfo(name = "idAtSource")
    val idAtSource: String,
    @ColumnInfo(name = "playlistItemIdAtSource")
    val playlistItemIdAtSource: String?,

    // Order data
    @ColumnInfo(name = "position")
    val position: Int,

    @ColumnInfo(name = "addedAt")
    val addedAt: Instant?,

    // Membership cross ref
    @ColumnInfo(name = "tagSource")
    val tagSource: SourceTypeEntity,
    @ColumnInfo(name = "sourceId")
    val sourceId: Long,
    @ColumnInfo(name = "tagIdAtSource")
    val tagIdAtSource: String,

    @ColumnInfo(name = "playlistOrderRank")
    val playlistOrderRank: Int = 0,

    @ColumnInfo(name = "membershipStatus")
    val membershipStatus: CrossRefStatus = CrossRefStatus.ACTIVE,
)

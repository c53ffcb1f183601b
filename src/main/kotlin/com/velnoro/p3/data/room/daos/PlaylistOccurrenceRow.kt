package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/** Query result row pairing a parent track with a position. */
data class PlaylistOccurrenceRow(
    @ColumnInfo(name = "parentTrackId")
    val parentTrackId: Long,
    @ColumnInfo(name = "position")
    val position: Int,
)

/*
 * Single-column row holding one track id from observeTrackIds.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

data class FlowFieldTrackIdRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
)

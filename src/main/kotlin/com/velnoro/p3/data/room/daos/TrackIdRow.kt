/*
 * Single-column row holding only track_id, for queries that return nothing but track ids.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

public data class TrackIdRow(
  @ColumnInfo(name = "track_id")
  public val trackId: Long,
)

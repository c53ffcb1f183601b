/*
 * Row shape for a Room query result; each property is filled from the result column whose name
 * matches its annotation.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

data class BandcampCopyUrlRow(
    @ColumnInfo(name = "sourceTrackId") val sourceTrackId: Long,
    @ColumnInfo(name = "sourceId") val sourceId: Long,
    @ColumnInfo(name = "idAtSource") val idAtSource: String,
    @ColumnInfo(name = "parentTrackId") val parentTrackId: Long,
    @ColumnInfo(name = "url") val url: String,
)

/*
 * Stores named colors under a caller-supplied integer id, since no autoGenerate is set.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "track_colors")
data class TrackColorEntity(
    @PrimaryKey @ColumnInfo(name = "color_id") val colorId: Int,
    @ColumnInfo(name = "name") val name: String
)

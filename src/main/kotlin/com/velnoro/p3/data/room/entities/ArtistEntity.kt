/*
 * Artists table keyed by name alone, so each distinct name is one row.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity("artists")
data class ArtistEntity(
    @PrimaryKey
    @ColumnInfo(name = "name")
    val name: String)

/*
 * Room table of genres keyed by the name itself, so each genre name can be stored only once.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity (tableName = "genres")
data class GenreEntity(
    @PrimaryKey
    @ColumnInfo(name="name")
    val name: String,
)

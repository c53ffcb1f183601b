/*
 * Stores one row per scope and entity type, holding a row count alongside two Long totals, sumH1
 * and sumH2.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity

@Entity(
    tableName   = "sync_digest",
    primaryKeys = ["scope", "entity_type"],
)
data class SyncDigestEntity(
    @ColumnInfo(name = "scope")       val scope: String,
    @ColumnInfo(name = "entity_type") val entityType: String,
    @ColumnInfo(name = "row_count")   val rowCount: Long,
    @ColumnInfo(name = "sum_h1")      val sumH1: Long,
    @ColumnInfo(name = "sum_h2")      val sumH2: Long,
)

/*
 * Room row recording one acknowledged observation fingerprint with its namespace and
 * acknowledgement time in milliseconds.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Keyed by fingerprint alone, not by namespace.
 */
@Entity(tableName = "observation_delivery_receipts")
data class ObservationDeliveryReceiptEntity(
    @PrimaryKey
    @ColumnInfo(name = "fingerprint")
    val fingerprint: String,

    @ColumnInfo(name = "namespace")
    val namespace: String,

    @ColumnInfo(name = "acknowledged_at_ms")
    val acknowledgedAtMs: Long,
)

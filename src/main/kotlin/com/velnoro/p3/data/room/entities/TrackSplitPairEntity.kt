package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity

/**
 * A pair of track identities, keyed on `(identity_a, identity_b)`.
 */
@Entity(tableName = "track_split_pairs", primaryKeys = ["identity_a", "identity_b"])
data class TrackSplitPairEntity(
    @ColumnInfo(name = "identity_a") val identityA: String,
    @ColumnInfo(name = "identity_b") val identityB: String,
    @ColumnInfo(name = "created_at_ms") val createdAtMs: Long,
)

package com.velnoro.p3.data.sound

import androidx.room3.ColumnInfo

// Projection of a sound profile holding only the track id and its vector.
data class SoundVectorRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "vector") val vector: ByteArray,
)

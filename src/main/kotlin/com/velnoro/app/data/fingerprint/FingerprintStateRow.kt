package com.velnoro.app.data.fingerprint

import androidx.room3.ColumnInfo

/**
 * Room projection of a track's fingerprint state: whether it has been
 * fingerprinted, its audio kind and how many attempts have failed.
 */
data class FingerprintStateRow(
    @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "fingerprinted") val fingerprinted: Boolean,
    @ColumnInfo(name = "audio_kind") val audioKind: String?,
    @ColumnInfo(name = "failure_count") val failureCount: Int,
)

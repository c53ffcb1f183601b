package com.velnoro.p3.data.sound

import androidx.room3.ColumnInfo

/** Per-track analysis state: whether a vector exists, the audio kind and how often analysis failed. */
data class SoundAnalysisStateRow(
  @ColumnInfo(name = "track_id") val trackId: Long,
  @ColumnInfo(name = "analyzed") val analyzed: Boolean,
  @ColumnInfo(name = "audio_kind") val audioKind: String?,
  @ColumnInfo(name = "failure_count") val failureCount: Int,
)

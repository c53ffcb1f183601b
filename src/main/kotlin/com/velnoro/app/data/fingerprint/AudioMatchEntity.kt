package com.velnoro.app.data.fingerprint

import androidx.room3.ColumnInfo
import androidx.room3.Entity

/** One pair of tracks that shares material, with its match strength, coverages and speed. */
@Entity(tableName = "audio_matches", primaryKeys = ["track_id_a", "track_id_b"])
public data class AudioMatchEntity(
  @ColumnInfo(name = "track_id_a") public val trackIdA: Long,
  @ColumnInfo(name = "track_id_b") public val trackIdB: Long,
  @ColumnInfo(name = "version") public val version: String,
  @ColumnInfo(name = "strength") public val strength: Double,
  @ColumnInfo(name = "coverage_a") public val coverageA: Double,
  @ColumnInfo(name = "coverage_b") public val coverageB: Double,
  @ColumnInfo(name = "speed") public val speed: Double,
  @ColumnInfo(name = "updated_at_epoch_ms") public val updatedAtEpochMs: Long,
)

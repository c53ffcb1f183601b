package com.velnoro.app.data.fingerprint

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/** Everything known about one track: its packed peaks, whether it failed, and the classification version. */
@Entity(tableName = "audio_fingerprints")
public data class AudioFingerprintEntity(
  @PrimaryKey @ColumnInfo(name = "track_id") public val trackId: Long,
  @ColumnInfo(name = "version") public val version: String,
  @ColumnInfo(name = "audio_kind") public val audioKind: String?,
  @ColumnInfo(name = "peaks") public val peaks: ByteArray?,
  @ColumnInfo(name = "updated_at_epoch_ms") public val updatedAtEpochMs: Long,
  @ColumnInfo(name = "failure_count") public val failureCount: Int,
  @ColumnInfo(name = "last_failure") public val lastFailure: String?,
)

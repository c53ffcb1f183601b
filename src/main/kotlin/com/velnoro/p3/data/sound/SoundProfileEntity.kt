/*
 * Defines one sound_profiles row per track, keyed by track_id, with a model version and an
 * optional vector alongside counters for patches and failures.
 */
package com.velnoro.p3.data.sound

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * vector and audio_kind are nullable, so a row can record failures without a vector.
 */
@Entity(tableName = "sound_profiles")
data class SoundProfileEntity(
    @PrimaryKey @ColumnInfo(name = "track_id") val trackId: Long,
    @ColumnInfo(name = "model_version") val modelVersion: String,
    @ColumnInfo(name = "audio_kind") val audioKind: String?,
    @ColumnInfo(name = "vector") val vector: ByteArray?,
    @ColumnInfo(name = "patch_count") val patchCount: Int,
    @ColumnInfo(name = "updated_at_epoch_ms") val updatedAtEpochMs: Long,
    @ColumnInfo(name = "failure_count") val failureCount: Int,
    @ColumnInfo(name = "last_failure") val lastFailure: String?,
)

/*
 * Declares the queries on sound_profiles: a lookup and a replace-on-conflict write keyed by track
 * id, plus two reads scoped to one model version that return stored vectors or per-track analysis
 * state.
 */
package com.velnoro.p3.data.sound

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

/** Access to the per-track sound profiles. */
@Dao
interface SoundProfileDao {
  @Query("SELECT * FROM sound_profiles WHERE track_id = :trackId")
  suspend fun get(trackId: Long): SoundProfileEntity?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun upsert(profile: SoundProfileEntity)

  @Query(
    "SELECT track_id, vector FROM sound_profiles WHERE model_version = :modelVersion AND vector IS NOT NULL"
  )
  suspend fun vectors(modelVersion: String): List<SoundVectorRow>

  /**
   * analyzed is computed in SQL from whether vector is null, so a row that only recorded failures
   * reads as not analyzed.
   */
  @Query(
    """
        SELECT track_id, vector IS NOT NULL AS analyzed, audio_kind, failure_count FROM sound_profiles
        WHERE model_version = :modelVersion
        """
  )
  suspend fun states(modelVersion: String): List<SoundAnalysisStateRow>
}

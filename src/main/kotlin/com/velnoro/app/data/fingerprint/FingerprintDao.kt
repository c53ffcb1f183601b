/*
 * Room persistence contract for per-track fingerprints and pairwise matches. Fingerprint reads and
 * match reads are both filtered by a version string, while writes replace any row with the same
 * key. Match removal works by track id alone and ignores version.
 */
package com.velnoro.app.data.fingerprint

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

@Dao
public interface FingerprintDao {
  @Query(
    """
        SELECT track_id, peaks IS NOT NULL AS fingerprinted, audio_kind, failure_count FROM audio_fingerprints
        WHERE version = :version
        """,
  )
  /**
   * Returns one row per track stored under the given version, with fingerprinted true exactly when
   * peaks is non-null, so failed tracks appear with fingerprinted false alongside their
   * failure_count.
   */
  public suspend fun states(version: String): List<FingerprintStateRow>

  @Query("SELECT * FROM audio_fingerprints WHERE track_id = :trackId")
  public suspend fun get(trackId: Long): AudioFingerprintEntity?

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun upsert(entity: AudioFingerprintEntity)

  @Query("SELECT * FROM audio_matches WHERE version = :version")
  public suspend fun matches(version: String): List<AudioMatchEntity>

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  public suspend fun upsertMatch(match: AudioMatchEntity)

  // Removes every match in which the track takes part, on either side.
  @Query("DELETE FROM audio_matches WHERE track_id_a = :trackId OR track_id_b = :trackId")
  public suspend fun deleteMatchesOf(trackId: Long)
}

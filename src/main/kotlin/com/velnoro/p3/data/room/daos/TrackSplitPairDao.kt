/*
 * Declares Room queries on track_split_pairs rows, each keyed by an identity_a and identity_b
 * pair. It offers bulk insert, deletion of one pair, full and paged reads for collection backup,
 * and a count.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.TrackSplitPairEntity

@Dao
public interface TrackSplitPairDao {
  /**
   * With IGNORE, pairs that conflict with existing rows are skipped while the rest are inserted.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  public suspend fun insertAll(pairs: List<TrackSplitPairEntity>)

  @Query("SELECT * FROM track_split_pairs")
  public suspend fun getAll(): List<TrackSplitPairEntity>

  /**
   * The match is by position, so deleting (a, b) leaves a stored (b, a) row in place.
   */
  @Query("DELETE FROM track_split_pairs WHERE identity_a = :identityA AND identity_b = :identityB")
  public suspend fun delete(identityA: String, identityB: String)

  /**
   * Ordering by both identities keeps the sequence fixed, so successive offsets step through it
   * without reordering.
   */
  @Query("SELECT * FROM track_split_pairs ORDER BY identity_a ASC, identity_b ASC LIMIT :limit OFFSET :offset")
  public suspend fun getPagedForCollectionBackup(limit: Int, offset: Int):
      List<TrackSplitPairEntity>

  @Query("SELECT * FROM track_split_pairs WHERE rowid IN (:rowIds)")
  public suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackSplitPairEntity>

  @Query("SELECT COUNT(*) FROM track_split_pairs")
  public suspend fun countAll(): Long
}

/*
 * Declares Room queries on track_genres rows that link a track_id to a genre_name. It covers
 * inserts, per-track reads and deletes, a count, and ordered full or paged reads used for
 * collection backup.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.TrackGenreEntity

@Dao
public interface TrackGenreDao {
  /**
   * With IGNORE, a row that conflicts with an existing one is skipped rather than replacing it or
   * throwing.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  public suspend fun insert(crossRef: TrackGenreEntity)

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  public suspend fun insertAll(trackGenres: List<TrackGenreEntity>)

  @Query("SELECT * FROM track_genres WHERE track_id = :trackId")
  public suspend fun getGenresForTrack(trackId: Long): List<TrackGenreEntity>

  @Query("SELECT * FROM track_genres WHERE track_id IN (:trackIds)")
  public suspend fun getGenresForTracks(trackIds: List<Long>): List<TrackGenreEntity>

  @Query("DELETE FROM track_genres WHERE track_id = :trackId")
  public suspend fun deleteGenresForTrack(trackId: Long)

  @Query("DELETE FROM track_genres WHERE track_id = :trackId AND genre_name = :genreName")
  public suspend fun deleteForTrackAndName(trackId: Long, genreName: String)

  @Query("SELECT * FROM track_genres ORDER BY track_id ASC, genre_name ASC")
  public suspend fun getAll(): List<TrackGenreEntity>

  /**
   * Sorting by track_id and then genre_name fixes the row order between calls, so limit 100 with
   * offset 200 returns rows 201 to 300 of that order.
   */
  @Query("SELECT * FROM track_genres ORDER BY track_id ASC, genre_name ASC LIMIT :limit OFFSET :offset")
  public suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<TrackGenreEntity>

  /**
   * rowid is SQLite's implicit row key, and ids that match no row are simply missing from the
   * result.
   */
  @Query("SELECT * FROM track_genres WHERE rowid IN (:rowIds)")
  public suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackGenreEntity>

  @Query("SELECT COUNT(*) FROM track_genres")
  public suspend fun countAll(): Long
}

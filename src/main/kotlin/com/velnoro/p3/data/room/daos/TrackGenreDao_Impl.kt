/*
 * Maps the track_genres link table, where each row pairs a track id with a genre name, to
 * TrackGenreEntity values for suspending callers. Every method hands its work to performSuspending
 * with the shared RoomDatabase, which supplies the connection. Reads pass the flags for read-only
 * work without a transaction, while writes pass the flags for writable work inside a transaction.
 * Each query prepares one statement, binds its arguments from index 1, reads rows by column
 * indexes looked up once, and closes the statement in a finally block so it is released even when
 * a step or bind throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.TrackGenreEntity

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class TrackGenreDao_Impl(
  __db: RoomDatabase,
) : TrackGenreDao {
  /**
   * The database from the constructor, reused as the connection source by every query and by the
   * insert adapter's callers.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Shared by insert and insertAll, so both write rows with the same SQL and the same binding
   * order.
   */
  private val __insertAdapterOfTrackGenreEntity: EntityInsertAdapter<TrackGenreEntity> = object :
      EntityInsertAdapter<TrackGenreEntity>() {
    // OR IGNORE skips a row that would break a uniqueness constraint instead of throwing, so
    // inserting an existing pair leaves the table unchanged and raises no error.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `track_genres` (`track_id`,`genre_name`) VALUES (?,?)"

    // Bind positions follow the column list in the query, with trackId first at 1 and genreName
    // second at 2.
    protected override fun bind(statement: SQLiteStatement, entity: TrackGenreEntity) {
      statement.bindLong(1, entity.trackId)
      statement.bindText(2, entity.genreName)
    }
  }

  public override suspend fun insert(crossRef: TrackGenreEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTrackGenreEntity.insert(_connection, crossRef)
  }

  /**
   * The adapter inserts every element using the connection of one call, so the whole list is
   * written within the single transaction that performSuspending opens.
   */
  public override suspend fun insertAll(trackGenres: List<TrackGenreEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackGenreEntity.insert(_connection, trackGenres)
  }

  public override suspend fun getGenresForTrack(trackId: Long): List<TrackGenreEntity> {
    val _sql: String = "SELECT * FROM track_genres WHERE track_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        // With SELECT *, the positions are found by name; the lookup throws if either column is
        // absent from the result.
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfGenreName: Int = getColumnIndexOrThrow(_stmt, "genre_name")
        val _result: MutableList<TrackGenreEntity> = mutableListOf()
        // Each step moves to the next matching row; when none match, the loop never runs and an
        // empty list is returned.
        while (_stmt.step()) {
          val _item: TrackGenreEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpGenreName: String
          _tmpGenreName = _stmt.getText(_columnIndexOfGenreName)
          _item = TrackGenreEntity(_tmpTrackId,_tmpGenreName)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs after the list is built or after an exception, so the prepared statement never
        // stays open past this block.
        _stmt.close()
      }
    }
  }

  public override suspend fun getGenresForTracks(trackIds: List<Long>): List<TrackGenreEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM track_genres WHERE track_id IN (")
    val _inputSize: Int = trackIds.size
    // The placeholder count equals the list size, so for ids [4, 9, 12] the SQL ends in "IN
    // (?,?,?)" and the loop below binds 4, 9 and 12 at positions 1, 2 and 3.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding walks the list in order, so position n receives the nth id and lines up with the
        // nth placeholder.
        for (_item: Long in trackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfGenreName: Int = getColumnIndexOrThrow(_stmt, "genre_name")
        val _result: MutableList<TrackGenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TrackGenreEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpGenreName: String
          _tmpGenreName = _stmt.getText(_columnIndexOfGenreName)
          _item_1 = TrackGenreEntity(_tmpTrackId,_tmpGenreName)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sorting by track id and then by genre name gives a stable, repeatable order across calls.
   */
  public override suspend fun getAll(): List<TrackGenreEntity> {
    val _sql: String = "SELECT * FROM track_genres ORDER BY track_id ASC, genre_name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfGenreName: Int = getColumnIndexOrThrow(_stmt, "genre_name")
        val _result: MutableList<TrackGenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackGenreEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpGenreName: String
          _tmpGenreName = _stmt.getText(_columnIndexOfGenreName)
          _item = TrackGenreEntity(_tmpTrackId,_tmpGenreName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int):
      List<TrackGenreEntity> {
    // It uses the same total order as getAll, so consecutive pages fit together. With limit 100,
    // rows 1 to 100 come at offset 0 and rows 101 to 200 at offset 100, as long as the table does
    // not change between calls.
    val _sql: String = "SELECT * FROM track_genres ORDER BY track_id ASC, genre_name ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int arguments are widened to Long because the statement binds only 64-bit integers.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfGenreName: Int = getColumnIndexOrThrow(_stmt, "genre_name")
        val _result: MutableList<TrackGenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackGenreEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpGenreName: String
          _tmpGenreName = _stmt.getText(_columnIndexOfGenreName)
          _item = TrackGenreEntity(_tmpTrackId,_tmpGenreName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects by SQLite's implicit rowid instead of by track id, so callers can fetch exact rows
   * they identified earlier.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>):
      List<TrackGenreEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The statement is built the same way as in getGenresForTracks, with one placeholder for each
    // rowid bound in list order.
    _stringBuilder.append("SELECT * FROM track_genres WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfGenreName: Int = getColumnIndexOrThrow(_stmt, "genre_name")
        val _result: MutableList<TrackGenreEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TrackGenreEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpGenreName: String
          _tmpGenreName = _stmt.getText(_columnIndexOfGenreName)
          _item_1 = TrackGenreEntity(_tmpTrackId,_tmpGenreName)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM track_genres"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) yields exactly one row even for an empty table, so this branch reads 0 there.
        // The 0L fallback only applies if no row comes back at all.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteGenresForTrack(trackId: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM track_genres WHERE track_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      // A single step runs the DELETE. No rows are produced, and a track with no genres simply
      // deletes nothing.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes at most the one pairing that matches both values, leaving the track's other genres in
   * place.
   */
  public override suspend fun deleteForTrackAndName(trackId: Long, genreName: String):
      Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM track_genres WHERE track_id = ? AND genre_name = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      _argIndex = 2
      _stmt.bindText(_argIndex, genreName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both lists are empty, meaning no column type converters or return type converters are needed
   * for this mapping.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements TrackArtistDao against the `track_artists` table, which links track ids to artist
 * names with a normalized name and a position. Each method wraps its work in one
 * `performSuspending` call on the shared RoomDatabase. Reads pass `true, false` and writes pass
 * `false, true`. Inserts go through a single prebuilt insert adapter. Every other query prepares
 * its own statement, binds arguments by 1-based index, steps through the rows and closes the
 * statement in `finally`, so a failed step or mapping does not leave it open. Read methods turn
 * rows into TrackArtistEntity by looking up column names.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.TrackArtistEntity
import kotlin.reflect.KClass

/**
 * Keeps the database and the insert adapter in private vals that are assigned once in `init`, so
 * every call shares the same adapter and no other mutable state.
 */
public class TrackArtistDao_Impl(
  __db: RoomDatabase,
) : TrackArtistDao {
  private val __db: RoomDatabase

  /**
   * Because the adapter uses INSERT OR IGNORE, a row that breaks a uniqueness or primary-key
   * constraint on the table is skipped without an error, so inserting the same link twice leaves a
   * single row.
   */
  private val trackArtistEntityInsertAdapter: EntityInsertAdapter<TrackArtistEntity>
  init {
    this.__db = __db
    this.trackArtistEntityInsertAdapter = object : EntityInsertAdapter<TrackArtistEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `track_artists` (`track_id`,`artist_name`,`artist_name_norm`,`position`) VALUES (?,?,?,?)"

      // Indexes 1 to 4 must follow the column order in `createQuery`. `position` is an Int and is
      // widened to Long because SQLite integers are bound through `bindLong`.
      protected override fun bind(statement: SQLiteStatement, entity: TrackArtistEntity) {
        statement.bindLong(1, entity.trackId)
        statement.bindText(2, entity.artistName)
        statement.bindText(3, entity.artistNameNorm)
        statement.bindLong(4, entity.position.toLong())
      }
    }
  }

  /**
   * Returns Unit, so a caller cannot tell whether the row was stored or dropped by the
   * ignore-on-conflict rule.
   */
  public override suspend fun insert(crossRef: TrackArtistEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    trackArtistEntityInsertAdapter.insert(_connection, crossRef)
  }

  /**
   * Inserts the whole list through one connection inside a single `performSuspending` call. Each
   * conflicting element is skipped on its own, and an empty list inserts nothing.
   */
  public override suspend fun insertAllTrackArtists(entities: List<TrackArtistEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    trackArtistEntityInsertAdapter.insert(_connection, entities)
  }

  /**
   * Sorts by `position` first and breaks ties with `artist_name`, so two artists that both sit at
   * position 0 come back in name order. A track with no links returns an empty list.
   */
  public override suspend fun getArtistsForTrack(trackId: Long): List<TrackArtistEntity> {
    val _sql: String = "SELECT * FROM track_artists WHERE track_id = ? ORDER BY position ASC, artist_name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        // Column indexes are found by name once, before the row loop. If a column is missing from
        // `SELECT *`, `getColumnIndexOrThrow` throws before any row is read.
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfArtistName: Int = getColumnIndexOrThrow(_stmt, "artist_name")
        val _columnIndexOfArtistNameNorm: Int = getColumnIndexOrThrow(_stmt, "artist_name_norm")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<TrackArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackArtistEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpArtistName: String
          _tmpArtistName = _stmt.getText(_columnIndexOfArtistName)
          val _tmpArtistNameNorm: String
          _tmpArtistNameNorm = _stmt.getText(_columnIndexOfArtistNameNorm)
          val _tmpPosition: Int
          // The stored integer is read as a Long and cut to Int with `toInt()`, which matches how
          // `bind` widened it on insert.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = TrackArtistEntity(_tmpTrackId,_tmpArtistName,_tmpArtistNameNorm,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on each call because the number of placeholders depends on the list. For
   * example, three ids produce `IN (?,?,?)`, and each id is then bound in order from index 1.
   */
  public override suspend fun getArtistsForTracks(trackIds: List<Long>): List<TrackArtistEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM track_artists WHERE track_id IN (")
    val _inputSize: Int = trackIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Sorting by `track_id` first keeps all rows for one track together, with the same
    // position-then-name order that `getArtistsForTrack` uses inside each group.
    _stringBuilder.append(") ORDER BY track_id ASC, position ASC, artist_name ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `_argIndex` must rise in step with the placeholders added by `appendPlaceholders`. A
        // repeated id is bound twice, but `IN` still returns each matching row only once.
        for (_item: Long in trackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfArtistName: Int = getColumnIndexOrThrow(_stmt, "artist_name")
        val _columnIndexOfArtistNameNorm: Int = getColumnIndexOrThrow(_stmt, "artist_name_norm")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<TrackArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TrackArtistEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpArtistName: String
          _tmpArtistName = _stmt.getText(_columnIndexOfArtistName)
          val _tmpArtistNameNorm: String
          _tmpArtistNameNorm = _stmt.getText(_columnIndexOfArtistNameNorm)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item_1 = TrackArtistEntity(_tmpTrackId,_tmpArtistName,_tmpArtistNameNorm,_tmpPosition)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every row of the table into one list. The order is track then artist name and ignores
   * `position`, unlike the per-track queries.
   */
  public override suspend fun getAll(): List<TrackArtistEntity> {
    val _sql: String = "SELECT * FROM track_artists ORDER BY track_id ASC, artist_name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfArtistName: Int = getColumnIndexOrThrow(_stmt, "artist_name")
        val _columnIndexOfArtistNameNorm: Int = getColumnIndexOrThrow(_stmt, "artist_name_norm")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<TrackArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackArtistEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpArtistName: String
          _tmpArtistName = _stmt.getText(_columnIndexOfArtistName)
          val _tmpArtistNameNorm: String
          _tmpArtistNameNorm = _stmt.getText(_columnIndexOfArtistNameNorm)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = TrackArtistEntity(_tmpTrackId,_tmpArtistName,_tmpArtistNameNorm,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages are cut from one fixed order. For example, limit 500 with offset 1000 skips the first
   * 1000 rows in `track_id`, `artist_name` order and returns up to the next 500. Both Ints are
   * widened to Long before binding, and a page past the end is empty.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<TrackArtistEntity> {
    val _sql: String = "SELECT * FROM track_artists ORDER BY track_id ASC, artist_name ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfArtistName: Int = getColumnIndexOrThrow(_stmt, "artist_name")
        val _columnIndexOfArtistNameNorm: Int = getColumnIndexOrThrow(_stmt, "artist_name_norm")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<TrackArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackArtistEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpArtistName: String
          _tmpArtistName = _stmt.getText(_columnIndexOfArtistName)
          val _tmpArtistNameNorm: String
          _tmpArtistNameNorm = _stmt.getText(_columnIndexOfArtistNameNorm)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item = TrackArtistEntity(_tmpTrackId,_tmpArtistName,_tmpArtistNameNorm,_tmpPosition)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects by SQLite's implicit `rowid` with one placeholder per id, built as in
   * `getArtistsForTracks`. The query has no ORDER BY, so the result order is not set by it. Ids
   * with no matching row add nothing.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackArtistEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM track_artists WHERE rowid IN (")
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
        val _columnIndexOfArtistName: Int = getColumnIndexOrThrow(_stmt, "artist_name")
        val _columnIndexOfArtistNameNorm: Int = getColumnIndexOrThrow(_stmt, "artist_name_norm")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _result: MutableList<TrackArtistEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TrackArtistEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpArtistName: String
          _tmpArtistName = _stmt.getText(_columnIndexOfArtistName)
          val _tmpArtistNameNorm: String
          _tmpArtistNameNorm = _stmt.getText(_columnIndexOfArtistNameNorm)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          _item_1 = TrackArtistEntity(_tmpTrackId,_tmpArtistName,_tmpArtistNameNorm,_tmpPosition)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * `COUNT(*)` returns one row even on an empty table, so the first step yields 0 there. The `0L`
   * branch only covers a step that returns no row.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM track_artists"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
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

  /**
   * Removes every link for the track with a single step. A track with no rows is not an error.
   */
  public override suspend fun deleteArtistsForTrack(trackId: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM track_artists WHERE track_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Matches on the exact `artist_name`, not the normalized column, so a name that differs only in
   * the way normalization would fold leaves the row unchanged. Arguments are bound in SQL order:
   * position, then track id, then name.
   */
  public override suspend fun updatePosition(
    trackId: Long,
    artistName: String,
    position: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE track_artists SET position = ? WHERE track_id = ? AND artist_name = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, position.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, trackId)
      _argIndex = 3
      _stmt.bindText(_argIndex, artistName)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Matches on `artist_name_norm`, unlike `updatePosition`, so it removes every row for the track
   * whose name normalizes to the same value.
   */
  public override suspend fun deleteForTrackAndNorm(trackId: Long, artistNameNorm: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM track_artists WHERE track_id = ? AND artist_name_norm = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      _argIndex = 2
      _stmt.bindText(_argIndex, artistNameNorm)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Both lists are empty, which states that no column type converters or DAO return-type
   * converters are needed to use this DAO.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Implements TrackAlbumDao on SQLite through Room. Each method prepares a SQL statement, runs it
 * inside performSuspending on the shared RoomDatabase, binds arguments by 1-based index, steps
 * through the rows and closes the statement in a finally block. Writes to the track_albums link
 * table go through two entity adapters (insert-or-ignore, and delete by both ids) or through
 * hand-written deletes keyed by one id, all on a writable connection inside a transaction. Reads
 * use read-only connections without a transaction and map rows into Long lists, TrackAlbumEntity
 * or TrackAlbumNameRow, and two of them read source_tracks and albums rather than track_albums.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.TrackAlbumEntity
import kotlin.reflect.KClass

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class TrackAlbumDao_Impl(
  __db: RoomDatabase,
) : TrackAlbumDao {
  /**
   * Assigned once in init and passed to every performSuspending call, so all queries share this
   * database's connection pool.
   */
  internal val __db: RoomDatabase

  internal val __converters: Converters = Converters()

  /**
   * OR IGNORE makes SQLite skip, without raising an error, any row that would break a constraint,
   * so re-adding an existing track/album link is harmless. Parameter 1 is trackId and parameter 2
   * is albumId, matching the column order in the query.
   */
  private val __insertAdapterOfTrackAlbumEntity: EntityInsertAdapter<TrackAlbumEntity> = object : EntityInsertAdapter<TrackAlbumEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `track_albums` (`track_id`,`album_id`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: TrackAlbumEntity) {
      statement.bindLong(1, entity.trackId)
      statement.bindLong(2, entity.albumId)
    }
  }

  /**
   * A row is deleted only when both trackId and albumId match, so an entity names exactly one
   * link.
   */
  private val __deleteAdapterOfTrackAlbumEntity: EntityDeleteOrUpdateAdapter<TrackAlbumEntity> = object : EntityDeleteOrUpdateAdapter<TrackAlbumEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `track_albums` WHERE `track_id` = ? AND `album_id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: TrackAlbumEntity) {
      statement.bindLong(1, entity.trackId)
      statement.bindLong(2, entity.albumId)
    }
  }

  init {
    this.__db = __db
  }

  /**
   * The whole list is inserted under the single transaction that performSuspending opens. An
   * exception partway through rolls back the rows already inserted, but rows skipped by OR IGNORE
   * are not failures.
   */
  public override suspend fun insertTrackAlbumCrossRefs(trackAlbumCrossRefs: List<TrackAlbumEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackAlbumEntity.insert(_connection, trackAlbumCrossRefs)
  }

  public override suspend fun insertTrackAlbumCrossRef(trackAlbumCrossRef: TrackAlbumEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackAlbumEntity.insert(_connection, trackAlbumCrossRef)
  }

  /**
   * If no row matches both ids, nothing changes and no error is raised.
   */
  public override suspend fun deleteTrackAlbumCrossRef(trackAlbumCrossRef: TrackAlbumEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfTrackAlbumEntity.handle(_connection, trackAlbumCrossRef)
  }

  /**
   * Removes every link for the track, whatever the album. One step() is enough because a DELETE
   * returns no rows.
   */
  public override suspend fun deleteTrackAlbumsForTrack(trackId: Long): Unit {
    val _sql: String = "DELETE FROM track_albums WHERE track_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAlbumIdsForTrack(trackId: Long): List<Long> {
    // This reads source_tracks, not track_albums: it collects album ids from rows whose
    // parent_track_id is the track. DISTINCT collapses repeats, and the NULL filter lets
    // getLong(0) read a real id on every row.
    val _sql: String = "SELECT DISTINCT album_id FROM source_tracks WHERE parent_track_id = ? AND album_id IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the IN list to fit the input: for trackIds [7, 9] the SQL gets "IN (?,?)", then 7 is
   * bound at index 1 and 9 at index 2. An empty list adds no placeholders and binds nothing.
   */
  public override suspend fun getAlbumNamesForTracks(trackIds: List<Long>): List<TrackAlbumNameRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT st.parent_track_id AS track_id, a.name AS album_name
        FROM source_tracks st
        JOIN albums a ON st.album_id = a.album_id
        WHERE st.parent_track_id IN (""")
    val _inputSizeTrackIds186: Int = trackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeTrackIds186)
    // Grouping by parent track and album id gives one row per track/album pair, even when several
    // source tracks link the same track to the same album. The album name is the same within each
    // group, since it comes from that one album row.
    _stringBuilder.append(""")
        GROUP BY st.parent_track_id, a.album_id
        """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in trackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // The columns are found by the aliases set in the SELECT, so renaming an alias there means
        // changing these lookups too.
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfAlbumName: Int = getColumnIndexOrThrow(_stmt, "album_name")
        val _result: MutableList<TrackAlbumNameRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTrackId: Long = _stmt.getLong(_columnIndexOfTrackId)
          // The value is read as a non-null String, so each joined album is expected to have a
          // name.
          val _tmpAlbumName: String = _stmt.getText(_columnIndexOfAlbumName)
          val _item: TrackAlbumNameRow = TrackAlbumNameRow(trackId = _tmpTrackId, albumName = _tmpAlbumName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getTrackIdsForAlbum(albumId: Long): List<Long> {
    // DISTINCT keeps the result free of repeated ids even if the table holds duplicate links.
    val _sql: String = "SELECT DISTINCT track_id FROM track_albums WHERE album_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every link to the album from any track.
   */
  public override suspend fun deleteForAlbum(albumId: Long): Unit {
    val _sql: String = "DELETE FROM track_albums WHERE album_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<TrackAlbumEntity> {
    // Sorting on both columns gives a fixed, repeatable order. The backup pager below uses the
    // same ordering.
    val _sql: String = "SELECT * FROM track_albums ORDER BY track_id ASC, album_id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _result: MutableList<TrackAlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTrackId: Long = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpAlbumId: Long = _stmt.getLong(_columnIndexOfAlbumId)
          val _item: TrackAlbumEntity = TrackAlbumEntity(trackId = _tmpTrackId, albumId = _tmpAlbumId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<TrackAlbumEntity> {
    // With the full two-column ordering, consecutive pages neither overlap nor skip rows while the
    // table is unchanged. For example, limit 500 and offset 1000 return the 1001st through 1500th
    // links.
    val _sql: String = "SELECT * FROM track_albums ORDER BY track_id ASC, album_id ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, offset.toLong())
        _argIndex++
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _result: MutableList<TrackAlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTrackId: Long = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpAlbumId: Long = _stmt.getLong(_columnIndexOfAlbumId)
          val _item: TrackAlbumEntity = TrackAlbumEntity(trackId = _tmpTrackId, albumId = _tmpAlbumId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects by SQLite's implicit rowid. There is no ORDER BY, so the rows come back in whatever
   * order SQLite chooses, not in the order of rowIds. Ids with no matching row are simply absent
   * from the result.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackAlbumEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM track_albums WHERE rowid IN (")
    val _inputSizeRowIds43: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSizeRowIds43)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _result: MutableList<TrackAlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTrackId: Long = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpAlbumId: Long = _stmt.getLong(_columnIndexOfAlbumId)
          val _item: TrackAlbumEntity = TrackAlbumEntity(trackId = _tmpTrackId, albumId = _tmpAlbumId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM track_albums"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Long
        // COUNT(*) always yields one row, so the 0L branch only covers a statement that returns no
        // row at all.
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

  public companion object {
    /**
     * Both lists are empty, so this DAO needs no registered column or return-type converters.
     */
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Stores and reads album rows in a Room database through SQL statements written out in full. Each
 * suspend method runs its work through performSuspending, either as a read-only call or as a write
 * inside a transaction. Inside that call it prepares a statement, binds arguments by 1-based
 * index, steps through the rows and builds AlbumEntity values from the four album columns. Two
 * adapters set up in init hold the insert and update statements, so insertAlbum and updateAlbum
 * only hand over the entity. The two Flow methods re-run their query whenever Room reports that
 * the albums table has changed. The cleanup deletes and several lookups also read album_sources,
 * source_instances, source_tracks and track_artists.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.RoomRawQuery
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.AlbumEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Maps every AlbumDao call to SQL on the single RoomDatabase passed in. All connections come from
 * that database through performSuspending or createFlow.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class AlbumDao_Impl(
  private val db: RoomDatabase,
) : AlbumDao {
  /**
   * Assigned once in init. Its statement skips a row that conflicts with an existing one instead
   * of failing.
   */
  private val insertAdapter: EntityInsertAdapter<AlbumEntity>

  /**
   * Assigned once in init. Its statement finds the row to change by the entity's own albumId.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<AlbumEntity>
  init {
    this.insertAdapter = object : EntityInsertAdapter<AlbumEntity>() {
      // nullif(?, 0) binds an albumId of 0 as SQL NULL. An entity that still has the default id
      // therefore does not write a literal 0 into album_id.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `albums` (`album_id`,`sync_id`,`name`,`album_cover_image_id`) VALUES (nullif(?, 0),?,?,?)"

      // Parameter indexes 1 to 4 follow the column list in createQuery. A null cover id is bound
      // as SQL NULL rather than skipped, so index 4 is always filled.
      protected override fun bind(statement: SQLiteStatement, entity: AlbumEntity) {
        statement.bindLong(1, entity.albumId)
        statement.bindText(2, entity.syncId)
        statement.bindText(3, entity.name)
        val _tmpAlbumCoverImageId: Long? = entity.albumCoverImageId
        if (_tmpAlbumCoverImageId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpAlbumCoverImageId)
        }
      }
    }
    this.updateAdapter = object : EntityDeleteOrUpdateAdapter<AlbumEntity>() {
      // Every column is rewritten, album_id included, with the same value. If no row has that
      // album_id the statement changes nothing. OR ABORT makes a constraint failure end the
      // statement with an error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `albums` SET `album_id` = ?,`sync_id` = ?,`name` = ?,`album_cover_image_id` = ? WHERE `album_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AlbumEntity) {
        statement.bindLong(1, entity.albumId)
        statement.bindText(2, entity.syncId)
        statement.bindText(3, entity.name)
        val _tmpAlbumCoverImageId: Long? = entity.albumCoverImageId
        if (_tmpAlbumCoverImageId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpAlbumCoverImageId)
        }
        // Parameter 5 feeds the WHERE clause. An entity with albumId 7 therefore updates only the
        // row whose album_id is 7.
        statement.bindLong(5, entity.albumId)
      }
    }
  }

  /**
   * Runs as a write inside a transaction. It returns whatever insertAndReturnId reports for this
   * insert.
   */
  public override suspend fun insertAlbum(album: AlbumEntity): Long = performSuspending(db, false, true) { _connection ->
    insertAdapter.insertAndReturnId(_connection, album)
  }

  /**
   * Runs as a write inside a transaction. The changed-row count from handle is discarded, so a
   * missing row is not reported to the caller.
   */
  public override suspend fun updateAlbum(album: AlbumEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapter.handle(_connection, album)
  }

  /**
   * Read-only lookup by primary key. It gives null when no row matches, because step() returns
   * false on an empty result.
   */
  public override suspend fun getAlbumById(albumId: Long): AlbumEntity? = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM albums WHERE album_id = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, albumId)
      // Column positions are resolved by name once, before any row is read. A column missing from
      // SELECT * throws here instead of reading the wrong slot.
      val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
      val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
      val _result: AlbumEntity?
      if (_stmt.step()) {
        val _tmpAlbumId: Long
        _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
        val _tmpSyncId: String
        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        // The cover id is the only nullable column. isNull is checked first so that a NULL becomes
        // null instead of a number.
        val _tmpAlbumCoverImageId: Long?
        if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
          _tmpAlbumCoverImageId = null
        } else {
          _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
        }
        _result = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Same row mapping as getAlbumById, with the sync id bound as text. With no ORDER BY, if several
   * rows share a sync_id, LIMIT 1 returns whichever one SQLite yields first.
   */
  public override suspend fun getAlbumBySyncId(syncId: String): AlbumEntity? = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM albums WHERE sync_id = ? LIMIT 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, syncId)
      val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
      val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
      val _result: AlbumEntity?
      if (_stmt.step()) {
        val _tmpAlbumId: Long
        _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
        val _tmpSyncId: String
        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpAlbumCoverImageId: Long?
        if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
          _tmpAlbumCoverImageId = null
        } else {
          _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
        }
        _result = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Observes the albums table and emits the full list sorted by name each time that table is
   * invalidated. The SQL string is built once and reused on every re-query.
   */
  public override fun getAllAlbums(): Flow<List<AlbumEntity>> {
    val _sql: String = "SELECT * FROM albums ORDER BY name ASC"
    return createFlow(db, false, arrayOf("albums")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // try/finally is used instead of use, so the statement is closed even when reading a row
      // throws.
      try {
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
        val _result: MutableList<AlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAlbumCoverImageId: Long?
          if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
            _tmpAlbumCoverImageId = null
          } else {
            _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
          }
          _item = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot that returns nothing reactive. It is ordered by album_id, unlike
   * getAllAlbums, which sorts by name.
   */
  public override suspend fun getAllNow(): List<AlbumEntity> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM albums ORDER BY album_id ASC"
    _connection.prepare(_sql).use { _stmt ->
      val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
      val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
      val _result: MutableList<AlbumEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: AlbumEntity
        val _tmpAlbumId: Long
        _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
        val _tmpSyncId: String
        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpAlbumCoverImageId: Long?
        if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
          _tmpAlbumCoverImageId = null
        } else {
          _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
        }
        _item = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Ordering by album_id gives a stable sequence, so pages taken in turn from an unchanged table
   * neither overlap nor skip. For example, limit 50 with offset 100 returns the 101st to 150th
   * albums by id.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<AlbumEntity> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM albums ORDER BY album_id ASC LIMIT ? OFFSET ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Both Int arguments are widened to Long, because SQLite binds integers as 64-bit values.
      _stmt.bindLong(_argIndex, limit.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, offset.toLong())
      val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
      val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
      val _result: MutableList<AlbumEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: AlbumEntity
        val _tmpAlbumId: Long
        _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
        val _tmpSyncId: String
        _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpAlbumCoverImageId: Long?
        if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
          _tmpAlbumCoverImageId = null
        } else {
          _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
        }
        _item = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * The SQL is built outside the database call because its length depends on the input.
   * appendPlaceholders writes one ? per id, so three ids give "IN (?,?,?)". An empty list gives IN
   * (), which SQLite accepts and which matches no rows. Rows come back in SQLite's order, not in
   * rowIds order. A duplicated id still yields its row only once.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<AlbumEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM albums WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Binds ids to parameters 1 to n in list order, matching the placeholders appended above.
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
        val _result: MutableList<AlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AlbumEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAlbumCoverImageId: Long?
          if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
            _tmpAlbumCoverImageId = null
          } else {
            _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
          }
          _item_1 = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
          _result.add(_item_1)
        }
        _result
      }
    }
  }

  /**
   * COUNT(*) always yields one row, so the 0L branch is only a guard for an empty result.
   */
  public override suspend fun countAll(): Long = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM albums"
    _connection.prepare(_sql).use { _stmt ->
      val _result: Long
      if (_stmt.step()) {
        val _tmp: Long
        _tmp = _stmt.getLong(0)
        _result = _tmp
      } else {
        _result = 0L
      }
      _result
    }
  }

  /**
   * Like getAllAlbums, but it keeps only the first limit albums by name. A negative limit means no
   * upper bound in SQLite. The limit is bound on every re-query of the flow.
   */
  public override fun observeTopAlbums(limit: Int): Flow<List<AlbumEntity>> {
    val _sql: String = "SELECT * FROM albums ORDER BY name ASC LIMIT ?"
    return createFlow(db, false, arrayOf("albums")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "sync_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAlbumCoverImageId: Int = getColumnIndexOrThrow(_stmt, "album_cover_image_id")
        val _result: MutableList<AlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAlbumCoverImageId: Long?
          if (_stmt.isNull(_columnIndexOfAlbumCoverImageId)) {
            _tmpAlbumCoverImageId = null
          } else {
            _tmpAlbumCoverImageId = _stmt.getLong(_columnIndexOfAlbumCoverImageId)
          }
          _item = AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compares names case-insensitively by lowering both sides, so "Abbey Road" matches "abbey
   * road". It leaves out the album given by excludeAlbumId and any album whose name is empty. It
   * returns only the ids.
   */
  public override suspend fun getAlbumIdsByNormalisedName(normalisedName: String, excludeAlbumId: Long): List<Long> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT album_id FROM albums WHERE LOWER(name) = LOWER(?) AND album_id != ? AND name != ''"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, normalisedName)
      _argIndex = 2
      _stmt.bindLong(_argIndex, excludeAlbumId)
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Finds artists by joining track_artists to source_tracks through the parent track id, filtered
   * by the album. DISTINCT removes artists that appear on several tracks.
   */
  public override suspend fun getArtistNamesForAlbum(albumId: Long): List<String> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT DISTINCT tar.artist_name FROM track_artists tar JOIN source_tracks st ON st.parent_track_id = tar.track_id WHERE st.album_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, albumId)
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        val _item: String
        _item = _stmt.getText(0)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * DISTINCT keeps each parent track once, even when several source tracks of the album share it.
   */
  public override suspend fun getParentTrackIdsForAlbum(albumId: Long): List<Long> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT DISTINCT parent_track_id FROM source_tracks WHERE album_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, albumId)
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Counts distinct parent tracks, so two source tracks with the same parent count as 1. The Long
   * result is narrowed to Int with toInt.
   */
  public override suspend fun getTrackCountForAlbum(albumId: Long): Int = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(DISTINCT parent_track_id) FROM source_tracks WHERE album_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, albumId)
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // An aggregate query returns one row, so this read always has a value to take.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    }
  }

  /**
   * Removes album_sources links whose album or whose source instance no longer exists. It returns
   * the number of rows deleted, taken from the connection's change count after the single step.
   */
  public override suspend fun deleteDanglingAlbumSources(): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM album_sources WHERE NOT EXISTS (SELECT 1 FROM albums WHERE albums.album_id = album_sources.album_id)    OR NOT EXISTS (SELECT 1 FROM source_instances WHERE source_instances.id = album_sources.source_id)"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
      getTotalChangedRows(_connection).toInt()
    }
  }

  /**
   * Deletes albums that neither source_tracks nor album_sources refer to. The source_tracks
   * subquery filters NULL album ids itself. Running deleteDanglingAlbumSources first drops links
   * to removed source instances, which would otherwise keep an album here. It returns the number
   * of albums deleted.
   */
  public override suspend fun deleteOrphanAlbums(): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM albums WHERE album_id NOT IN (SELECT DISTINCT album_id FROM source_tracks WHERE album_id IS NOT NULL)   AND album_id NOT IN (SELECT DISTINCT album_id FROM album_sources)"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
      getTotalChangedRows(_connection).toInt()
    }
  }

  /**
   * A single step runs the delete. If no row has that id, nothing changes and no error is raised.
   */
  public override suspend fun deleteAlbumById(albumId: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM albums WHERE album_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, albumId)
      _stmt.step()
    }
  }

  /**
   * The SQL and its argument binding both come from the caller's RoomRawQuery, so the column set
   * is not fixed. Only the first row is mapped, and null is returned when there are no rows.
   */
  public override suspend fun findAlbumByArtistAndName(query: RoomRawQuery): AlbumEntity? {
    val _sql: String = query.sql
    return performSuspending(db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        query.getBindingFunction().invoke(_stmt)
        val _result: AlbumEntity?
        if (_stmt.step()) {
          // Mapped by column name with readAlbumEntity, which tolerates an arbitrary select list.
          _result = _stmt.readAlbumEntity()
        } else {
          _result = null
        }
        _result
      }
    }
  }

  // Columns are looked up by name; an absent id or cover column falls back to its default.
  private fun SQLiteStatement.readAlbumEntity(): AlbumEntity {
    val _columnIndexOfAlbumId: Int = getColumnIndex(this, "album_id")
    val _columnIndexOfSyncId: Int = getColumnIndex(this, "sync_id")
    val _columnIndexOfName: Int = getColumnIndex(this, "name")
    val _columnIndexOfAlbumCoverImageId: Int = getColumnIndex(this, "album_cover_image_id")
    val _tmpAlbumId: Long
    // A missing album_id column gives 0, the same value the insert adapter treats as "no id".
    _tmpAlbumId = if (_columnIndexOfAlbumId == -1) {
      0
    } else {
      getLong(_columnIndexOfAlbumId)
    }
    val _tmpSyncId: String
    // sync_id and name have no fallback. error throws IllegalStateException when a raw query
    // leaves either column out.
    if (_columnIndexOfSyncId == -1) {
      error("Missing column 'sync_id' for a NON-NULL value, column not found in result.")
    } else {
      _tmpSyncId = getText(_columnIndexOfSyncId)
    }
    val _tmpName: String
    if (_columnIndexOfName == -1) {
      error("Missing column 'name' for a NON-NULL value, column not found in result.")
    } else {
      _tmpName = getText(_columnIndexOfName)
    }
    val _tmpAlbumCoverImageId: Long?
    _tmpAlbumCoverImageId = if (_columnIndexOfAlbumCoverImageId == -1) {
      null
    } else if (isNull(_columnIndexOfAlbumCoverImageId)) {
      null
    } else {
      getLong(_columnIndexOfAlbumCoverImageId)
    }
    return AlbumEntity(_tmpAlbumId,_tmpSyncId,_tmpName,_tmpAlbumCoverImageId)
  }

  /**
   * Both lists are empty, so this DAO needs no type converters for its columns or for its return
   * types.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

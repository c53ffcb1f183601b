package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room3.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AlbumSourceDao_Impl(
  __db: RoomDatabase,
) : AlbumSourceDao {
  private val __db: RoomDatabase

  internal val __converters: Converters = Converters()

  private val __insertAdapterOfAlbumSourceEntity: EntityInsertAdapter<AlbumSourceEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfAlbumSourceEntity = object : EntityInsertAdapter<AlbumSourceEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `album_sources` (`album_id`,`album_source`,`album_id_at_source`,`source_id`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AlbumSourceEntity) {
        statement.bindLong(1, entity.albumId)
        statement.bindText(2, __converters.fromSourceEnumToString(entity.albumSource))
        statement.bindText(3, entity.albumIdAtSource)
        statement.bindLong(4, entity.sourceId)
      }
    }
  }

  public override suspend fun insert(crossRef: AlbumSourceEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumSourceEntity.insert(_connection, crossRef)
  }

  public override suspend fun getSourcesForAlbum(albumId: Long): List<AlbumSourceEntity> {
    val _sql: String = "SELECT * FROM album_sources WHERE album_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfAlbumSource: Int = getColumnIndexOrThrow(_stmt, "album_source")
        val _columnIndexOfAlbumIdAtSource: Int = getColumnIndexOrThrow(_stmt, "album_id_at_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _result: MutableList<AlbumSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumSourceEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbumSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAlbumSource)
          _tmpAlbumSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpAlbumIdAtSource: String
          _tmpAlbumIdAtSource = _stmt.getText(_columnIndexOfAlbumIdAtSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          _item = AlbumSourceEntity(_tmpAlbumId,_tmpAlbumSource,_tmpAlbumIdAtSource,_tmpSourceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getSourcesForAlbums(albumIds: List<Long>): List<AlbumSourceEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_sources WHERE album_id IN (")
    val _inputSize: Int = albumIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in albumIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfAlbumSource: Int = getColumnIndexOrThrow(_stmt, "album_source")
        val _columnIndexOfAlbumIdAtSource: Int = getColumnIndexOrThrow(_stmt, "album_id_at_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _result: MutableList<AlbumSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AlbumSourceEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbumSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAlbumSource)
          _tmpAlbumSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpAlbumIdAtSource: String
          _tmpAlbumIdAtSource = _stmt.getText(_columnIndexOfAlbumIdAtSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          _item_1 = AlbumSourceEntity(_tmpAlbumId,_tmpAlbumSource,_tmpAlbumIdAtSource,_tmpSourceId)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findAlbumIdForSource(
    albumSource: SourceTypeEntity,
    sourceId: Long,
    albumIdAtSource: String,
  ): Long? {
    val _sql: String =
        "SELECT album_id FROM album_sources WHERE album_source = ? AND source_id = ? AND album_id_at_source = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromSourceEnumToString(albumSource)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, albumIdAtSource)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp_1: Long?
          if (_stmt.isNull(0)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(0)
          }
          _result = _tmp_1
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getBySourceId(sourceId: Long): List<AlbumSourceEntity> {
    val _sql: String = "SELECT * FROM album_sources WHERE source_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfAlbumSource: Int = getColumnIndexOrThrow(_stmt, "album_source")
        val _columnIndexOfAlbumIdAtSource: Int = getColumnIndexOrThrow(_stmt, "album_id_at_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _result: MutableList<AlbumSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumSourceEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbumSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAlbumSource)
          _tmpAlbumSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpAlbumIdAtSource: String
          _tmpAlbumIdAtSource = _stmt.getText(_columnIndexOfAlbumIdAtSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          _item = AlbumSourceEntity(_tmpAlbumId,_tmpAlbumSource,_tmpAlbumIdAtSource,_tmpSourceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<AlbumSourceEntity> {
    val _sql: String =
        "SELECT * FROM album_sources ORDER BY album_id ASC, source_id ASC, album_id_at_source ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfAlbumSource: Int = getColumnIndexOrThrow(_stmt, "album_source")
        val _columnIndexOfAlbumIdAtSource: Int = getColumnIndexOrThrow(_stmt, "album_id_at_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _result: MutableList<AlbumSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumSourceEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbumSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAlbumSource)
          _tmpAlbumSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpAlbumIdAtSource: String
          _tmpAlbumIdAtSource = _stmt.getText(_columnIndexOfAlbumIdAtSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          _item = AlbumSourceEntity(_tmpAlbumId,_tmpAlbumSource,_tmpAlbumIdAtSource,_tmpSourceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<AlbumSourceEntity> {
    val _sql: String =
        "SELECT * FROM album_sources ORDER BY album_id ASC, source_id ASC, album_id_at_source ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfAlbumSource: Int = getColumnIndexOrThrow(_stmt, "album_source")
        val _columnIndexOfAlbumIdAtSource: Int = getColumnIndexOrThrow(_stmt, "album_id_at_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _result: MutableList<AlbumSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AlbumSourceEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbumSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAlbumSource)
          _tmpAlbumSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpAlbumIdAtSource: String
          _tmpAlbumIdAtSource = _stmt.getText(_columnIndexOfAlbumIdAtSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          _item = AlbumSourceEntity(_tmpAlbumId,_tmpAlbumSource,_tmpAlbumIdAtSource,_tmpSourceId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<AlbumSourceEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM album_sources WHERE rowid IN (")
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
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfAlbumSource: Int = getColumnIndexOrThrow(_stmt, "album_source")
        val _columnIndexOfAlbumIdAtSource: Int = getColumnIndexOrThrow(_stmt, "album_id_at_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _result: MutableList<AlbumSourceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: AlbumSourceEntity
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbumSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfAlbumSource)
          _tmpAlbumSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpAlbumIdAtSource: String
          _tmpAlbumIdAtSource = _stmt.getText(_columnIndexOfAlbumIdAtSource)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          _item_1 = AlbumSourceEntity(_tmpAlbumId,_tmpAlbumSource,_tmpAlbumIdAtSource,_tmpSourceId)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM album_sources"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllForSourceInstance(sourceId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM album_sources WHERE source_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteForAlbum(albumId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM album_sources WHERE album_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, albumId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(
    albumId: Long,
    albumSource: SourceTypeEntity,
    albumIdAtSource: String,
    sourceId: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM album_sources WHERE album_id = ? AND album_source = ? AND album_id_at_source = ? AND source_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, albumId)
      _argIndex = 2
      val _tmp: String = __converters.fromSourceEnumToString(albumSource)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 3
      _stmt.bindText(_argIndex, albumIdAtSource)
      _argIndex = 4
      _stmt.bindLong(_argIndex, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}

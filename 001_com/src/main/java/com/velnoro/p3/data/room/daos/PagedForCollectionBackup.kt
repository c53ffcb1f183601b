package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

/**
 * Reads one page of folder rows into entities. Rows come back in whatever order the SQL gives, so
 * stable paging depends on that SQL.
 */
public suspend fun LibraryFolderDao_Impl.pagedForCollectionBackup(
    _connection: SQLiteConnection,
    _sql: String,
    limit: Int,
    offset: Int,
): List<LibraryFolderEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // The first placeholder takes the page size and the second takes the offset.
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 2
    _stmt.bindLong(_argIndex, offset.toLong())
    // Column positions are looked up by name once, before any row is read. A missing column throws
    // here, even when the page would be empty.
    val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
    val _columnIndexOfFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "folder_id_at_source")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt,
        "parent_folder_id_at_source")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _result: MutableList<LibraryFolderEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: LibraryFolderEntity
      val _tmpSourceType: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfSourceType)
      _tmpSourceType = __converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpFolderIdAtSource: String
      _tmpFolderIdAtSource = _stmt.getText(_columnIndexOfFolderIdAtSource)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpParentFolderIdAtSource: String?
      if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
        _tmpParentFolderIdAtSource = null
      } else {
        _tmpParentFolderIdAtSource = _stmt.getText(_columnIndexOfParentFolderIdAtSource)
      }
      val _tmpPosition: Int
      // The stored integer is narrowed to Int, so a value outside the Int range wraps.
      _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
      val _tmpKind: String
      _tmpKind = _stmt.getText(_columnIndexOfKind)
      val _tmpStatus: String
      _tmpStatus = _stmt.getText(_columnIndexOfStatus)
      val _tmpCreatedAt: Instant?
      val _tmp_1: Long?
      if (_stmt.isNull(_columnIndexOfCreatedAt)) {
        _tmp_1 = null
      } else {
        _tmp_1 = _stmt.getLong(_columnIndexOfCreatedAt)
      }
      _tmpCreatedAt = __converters.fromLongToInstant(_tmp_1)
      // A NULL timestamp, or one the converter maps to null, throws and fails the whole page
      // rather than skipping the row.
      if (_tmpCreatedAt == null) {
        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      }
      val _tmpUpdatedAt: Instant?
      val _tmp_2: Long?
      if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
        _tmp_2 = null
      } else {
        _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
      }
      _tmpUpdatedAt = __converters.fromLongToInstant(_tmp_2)
      if (_tmpUpdatedAt == null) {
        error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      }
      _item =
          LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item)
    }
    return _result
  } finally {
    // The statement is closed even when binding or stepping throws.
    _stmt.close()
  }
}

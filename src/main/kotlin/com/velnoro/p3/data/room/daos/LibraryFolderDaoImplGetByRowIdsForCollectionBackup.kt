/*
 * Fetches folders by row id and maps every returned row into a LibraryFolderEntity, keeping the
 * order the query produces. Each id in rowIds fills one placeholder of the caller's SQL, and the
 * other columns are then read by name. The source type text is turned back into SourceTypeEntity
 * through the dao's converters. A query that matches nothing gives an empty list, and the
 * statement is closed in every case.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

public suspend fun getByRowIdsForCollectionBackup(
  connection: SQLiteConnection,
  sql: String,
  rowIds: List<Long>,
  dao: LibraryFolderDao_Impl,
): List<LibraryFolderEntity> {
  val stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // The SQL must hold exactly one placeholder per entry in rowIds. Indexes count up from 1, so
    // ids [7, 9, 12] bind to positions 1, 2 and 3; an empty list binds nothing.
    for (_item: Long in rowIds) {
      stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // Indexes are resolved once, before the loop, and reused for every row; a missing column
    // throws before any row is read.
    val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(stmt, "source_type")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(stmt, "source_id")
    val _columnIndexOfFolderIdAtSource: Int = getColumnIndexOrThrow(stmt, "folder_id_at_source")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(stmt, "name")
    val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(stmt,
        "parent_folder_id_at_source")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(stmt, "position")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(stmt, "kind")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(stmt, "created_at")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(stmt, "updated_at")
    val _result: MutableList<LibraryFolderEntity> = mutableListOf()
    // The loop runs until step returns false, so all matching rows are collected.
    while (stmt.step()) {
      val _item_1: LibraryFolderEntity
      val _tmpSourceType: SourceTypeEntity
      _tmpSourceType = dao.__converters.fromStringToSourceEnum(stmt.getText(_columnIndexOfSourceType))
      val _tmpSourceId: Long
      _tmpSourceId = stmt.getLong(_columnIndexOfSourceId)
      val _tmpFolderIdAtSource: String
      _tmpFolderIdAtSource = stmt.getText(_columnIndexOfFolderIdAtSource)
      val _tmpName: String
      _tmpName = stmt.getText(_columnIndexOfName)
      val _tmpParentFolderIdAtSource: String?
      if (stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
        _tmpParentFolderIdAtSource = null
      } else {
        _tmpParentFolderIdAtSource = stmt.getText(_columnIndexOfParentFolderIdAtSource)
      }
      val _tmpPosition: Int
      // toInt keeps only the low 32 bits of the stored position, so values outside the Int range
      // wrap.
      _tmpPosition = stmt.getLong(_columnIndexOfPosition).toInt()
      val _tmpKind: String
      _tmpKind = stmt.getText(_columnIndexOfKind)
      val _tmpStatus: String
      _tmpStatus = stmt.getText(_columnIndexOfStatus)
      val _tmp: Long?
      if (stmt.isNull(_columnIndexOfCreatedAt)) {
        _tmp = null
      } else {
        _tmp = stmt.getLong(_columnIndexOfCreatedAt)
      }
      val _tmpCreatedAt: Instant
      // If a row's created_at is NULL and the converter returns null, error throws and the whole
      // call fails; rows already mapped are not returned.
      _tmpCreatedAt = dao.__converters.fromLongToInstant(_tmp) ?:
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      val _tmp_1: Long?
      if (stmt.isNull(_columnIndexOfUpdatedAt)) {
        _tmp_1 = null
      } else {
        _tmp_1 = stmt.getLong(_columnIndexOfUpdatedAt)
      }
      val _tmpUpdatedAt: Instant
      _tmpUpdatedAt = dao.__converters.fromLongToInstant(_tmp_1) ?:
          error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
      _item_1 = LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
      _result.add(_item_1)
    }
    return _result
  } finally {
    // The statement is released even when mapping a row throws partway through the result.
    stmt.close()
  }
}

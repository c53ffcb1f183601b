/*
 * Looks up a single folder by source type, source id and folder id using the SQL the caller passes
 * in, and returns it as a LibraryFolderEntity, or null when the query yields no row. The source
 * type goes into the statement as text through the dao's converters and comes back out through the
 * reverse converter. Column positions are resolved by name before any row is read. The statement
 * is closed in the finally block whether mapping succeeds or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

public suspend fun getByIdAtSource(
  connection: SQLiteConnection,
  sql: String,
  dao: LibraryFolderDao_Impl,
  sourceType: SourceTypeEntity,
  sourceId: Long,
  folderIdAtSource: String,
): LibraryFolderEntity? {
  // Binding is positional from 1, so the caller's SQL must put its placeholders in the order
  // source type, source id, folder id.
  val stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(sourceType))
    _argIndex = 2
    stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    stmt.bindText(_argIndex, folderIdAtSource)
    // Each lookup throws if the result lacks that column name, so a SELECT that renames or drops
    // any of these ten columns fails here before stepping.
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
    val _result: LibraryFolderEntity?
    if (stmt.step()) {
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
      // Position is read as a 64-bit value and narrowed by toInt, so a stored 2147483648 would
      // come back as -2147483648.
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
      // A NULL created_at is passed to the converter as null, and if the converter returns null,
      // error throws IllegalStateException, so the lookup fails instead of returning an entity.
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
      _result = LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
    } else {
      _result = null
    }
    return _result
  } finally {
    // Closing here frees the prepared statement even when a column lookup or a timestamp check has
    // thrown.
    stmt.close()
  }
}

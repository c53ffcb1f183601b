/*
 * Prepares SQL supplied by the caller and binds source type, source id and folder id into seven
 * parameters. It collects column zero of every row as a string, and the statement is closed in a
 * finally block on success or failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

public suspend fun LibraryFolderDao_Impl.orderedTagIdsUnderFolder(
    _connection: SQLiteConnection,
    _sql: String,
    sourceType: SourceTypeEntity,
    sourceId: Long,
    folderIdAtSource: String,
): List<String> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // The type and id are repeated at slots four to seven; only slot three takes the folder id.
    _stmt.bindText(1, __converters.fromSourceEnumToString(sourceType))
    _stmt.bindLong(2, sourceId)
    _stmt.bindText(3, folderIdAtSource)
    _stmt.bindText(4, __converters.fromSourceEnumToString(sourceType))
    _stmt.bindLong(5, sourceId)
    _stmt.bindText(6, __converters.fromSourceEnumToString(sourceType))
    _stmt.bindLong(7, sourceId)
    val _result: MutableList<String> = mutableListOf()
    while (_stmt.step()) {
      val _item: String
      // Rows are appended in the order the query steps them, so any ordering comes from the SQL
      // itself.
      _item = _stmt.getText(0)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

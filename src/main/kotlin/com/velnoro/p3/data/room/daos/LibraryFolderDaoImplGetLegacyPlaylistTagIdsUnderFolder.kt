/*
 * Runs the caller's SQL with seven positional arguments and returns the text of the first column
 * of every result row, in query order. The same source type and source id are bound three times
 * around the folder id.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

public suspend fun getLegacyPlaylistTagIdsUnderFolder(
  connection: SQLiteConnection,
  sql: String,
  dao: LibraryFolderDao_Impl,
  sourceType: SourceTypeEntity,
  sourceId: Long,
  folderIdAtSource: String,
): List<String> {
  val stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(sourceType))
    _argIndex = 2
    stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    stmt.bindText(_argIndex, folderIdAtSource)
    _argIndex = 4
    // The source type and source id pair is bound again at 4–5 and at 6–7, so the SQL must expect
    // them at exactly those positions.
    stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(sourceType))
    _argIndex = 5
    stmt.bindLong(_argIndex, sourceId)
    _argIndex = 6
    stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(sourceType))
    _argIndex = 7
    stmt.bindLong(_argIndex, sourceId)
    val _result: MutableList<String> = mutableListOf()
    while (stmt.step()) {
      val _item: String
      // Column 0 is read by position, not by name, so the query's first selected column must hold
      // the ids.
      _item = stmt.getText(0)
      _result.add(_item)
    }
    return _result
  } finally {
    stmt.close()
  }
}

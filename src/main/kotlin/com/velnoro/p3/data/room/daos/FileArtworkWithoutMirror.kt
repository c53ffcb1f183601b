/*
 * Binds afterPath to the first placeholder and limit, widened to Long, to the second. It then
 * collects the text in column 0 of each returned row, in the order the query produces them.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal fun fileArtworkWithoutMirror(
  _connection: SQLiteConnection,
  sql: String,
  afterPath: String,
  limit: Int,
): List<String> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, afterPath)
    _argIndex = 2
    _stmt.bindLong(_argIndex, limit.toLong())
    val _result: MutableList<String> = mutableListOf()
    while (_stmt.step()) {
      val _item: String
      _item = _stmt.getText(0)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Does the same single-row read as the score-filtered count but binds no parameters: it returns
 * column 0 of the first row as an Int, or 0 if there is no row, and closes the statement in
 * finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun MergeSuggestionDao_Impl.observePendingCount(_connection: SQLiteConnection,
    _sql: String): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp
    } else  {
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}

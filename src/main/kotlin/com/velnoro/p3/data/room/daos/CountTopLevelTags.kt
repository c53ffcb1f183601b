/*
 * Runs a parameterless count query and returns the first column narrowed to Int; an empty result
 * gives 0, and the statement is closed on every path.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

private suspend fun countTopLevelTags(_connection: SQLiteConnection, _sql: String): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    val _result: Int
    if (_stmt.step()) {
      val _tmpTotal: Int
      _tmpTotal = _stmt.getLong(0).toInt()
      _result = _tmpTotal
    } else {
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Counts the rows for one group id, bound as the only parameter, and returns the first column as
 * an Int, or 0 when no result row comes back.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

private suspend fun countTagsInGroup(
  _connection: SQLiteConnection,
  _sql: String,
  groupId: Long,
): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, groupId)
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

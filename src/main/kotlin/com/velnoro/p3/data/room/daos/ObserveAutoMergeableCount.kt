/*
 * Binds minScore as parameter 1, steps once, and returns column 0 of the first row narrowed from
 * Long to Int, or 0 when no row comes back. The statement is closed in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun MergeSuggestionDao_Impl.observeAutoMergeableCount(
  _connection: SQLiteConnection,
  _sql: String,
  minScore: Double,
): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindDouble(_argIndex, minScore)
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

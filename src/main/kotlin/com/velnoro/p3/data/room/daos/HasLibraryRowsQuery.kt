/*
 * Checks one id against a caller-supplied query that binds the same id to placeholders 1 through
 * 11, and returns whether the first column of the first row is non-zero.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public suspend fun hasLibraryRowsQuery(
  _connection: SQLiteConnection,
  sql: String,
  id: Long,
): Boolean {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // Each of the eleven positional parameters receives the same id.
    _stmt.bindLong(_argIndex, id)
    _argIndex = 2
    _stmt.bindLong(_argIndex, id)
    _argIndex = 3
    _stmt.bindLong(_argIndex, id)
    _argIndex = 4
    _stmt.bindLong(_argIndex, id)
    _argIndex = 5
    _stmt.bindLong(_argIndex, id)
    _argIndex = 6
    _stmt.bindLong(_argIndex, id)
    _argIndex = 7
    _stmt.bindLong(_argIndex, id)
    _argIndex = 8
    _stmt.bindLong(_argIndex, id)
    _argIndex = 9
    _stmt.bindLong(_argIndex, id)
    _argIndex = 10
    _stmt.bindLong(_argIndex, id)
    _argIndex = 11
    _stmt.bindLong(_argIndex, id)
    val _result: Boolean
    // Only the first row is read. No row gives false, a value of 0 gives false, and any other
    // value, such as 1, gives true.
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp != 0
    } else {
      _result = false
    }
    return _result
  } finally {
    _stmt.close()
  }
}

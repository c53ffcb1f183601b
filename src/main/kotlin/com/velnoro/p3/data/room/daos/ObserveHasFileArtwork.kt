/*
 * Steps once and treats column 0 as an integer flag, returning true for any non-zero value. It
 * returns false when the value is 0 or when the query yields no row.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal fun observeHasFileArtwork(_connection: SQLiteConnection, sql: String): Boolean {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    return if (_stmt.step()) {
      val _result: Boolean
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp != 0
      _result
    } else {
      false
    }
  } finally {
    _stmt.close()
  }
}

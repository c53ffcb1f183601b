/*
 * Returns the Long in column 0 of the query's first row, or 0 when no row comes back, closing the
 * statement on every path.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal fun countFileArtworkWithoutMirror(_connection: SQLiteConnection, sql: String): Long {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    return if (_stmt.step()) {
      val _result: Long
      _result = _stmt.getLong(0)
      _result
    } else {
      0L
    }
  } finally {
    _stmt.close()
  }
}

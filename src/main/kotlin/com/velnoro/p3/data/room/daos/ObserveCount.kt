/*
 * Runs a query and returns its first row's first column as an Int, or 0 when the query yields no
 * row.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun observeCount(connection: SQLiteConnection, sql: String): Int {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    return if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _tmp
    } else {
      0
    }
  } finally {
    _stmt.close()
  }
}

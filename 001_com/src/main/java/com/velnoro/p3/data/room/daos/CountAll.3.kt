package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun countAll(connection: SQLiteConnection, sql: String): Long {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    val _result: Long
    // A query that returns no row yields 0 instead of throwing; only column 0 is read.
    if (_stmt.step()) {
      val _tmp: Long
      _tmp = _stmt.getLong(0)
      _result = _tmp
    } else {
      _result = 0L
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Runs the caller's SQL and returns column 0 of its first row as a Long, or 0 when the query
 * yields no row.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun countAllQuery(connection: SQLiteConnection, `query`: String): Long {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    val _result: Long
    if (_stmt.step()) {
      _result = _stmt.getLong(0)
    } else {
      _result = 0L
    }
    return _result
  } finally {
    _stmt.close()
  }
}

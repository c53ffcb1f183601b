/*
 * Reads a single Long from column 0 of a query's first row, and returns 0 when the query yields no
 * row. One form runs directly on a connection. The other returns a suspend lambda that a
 * connection runner can invoke later with its own connection.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal fun countAll(_connection: SQLiteConnection, sql: String): Long {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    // A step that returns false means an empty result, which becomes 0 rather than an error.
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

internal fun countAll(sql: String): suspend (SQLiteConnection) -> Long = { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        val _result: Long
        if (_stmt.step()) {
            val _tmp: Long
            _tmp = _stmt.getLong(0)
            _result = _tmp
        } else {
            _result = 0L
        }
        _result
    } finally {
        _stmt.close()
    }
}

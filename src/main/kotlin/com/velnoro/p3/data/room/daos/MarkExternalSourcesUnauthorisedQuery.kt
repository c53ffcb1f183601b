/*
 * Executes a caller-supplied parameterless SQL statement by stepping it once, then closes it even
 * if stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public suspend fun markExternalSourcesUnauthorisedQuery(_connection: SQLiteConnection, sql: String) {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

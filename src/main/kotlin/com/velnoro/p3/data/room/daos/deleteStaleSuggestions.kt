/*
 * Steps the given SQL a single time with no bound values; the finally block releases the
 * statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun deleteStaleSuggestions(connection: SQLiteConnection, _sql: String): Unit {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

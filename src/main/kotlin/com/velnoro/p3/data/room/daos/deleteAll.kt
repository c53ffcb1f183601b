/*
 * Prepares and steps the given SQL once, with nothing bound, and closes the statement even if step
 * throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun deleteAll(connection: SQLiteConnection, _sql: String): Unit {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

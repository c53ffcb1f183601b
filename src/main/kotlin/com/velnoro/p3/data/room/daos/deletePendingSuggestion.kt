/*
 * Runs the given SQL a single time with id bound to placeholder 1; the finally block closes the
 * statement even when binding or stepping fails.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun deletePendingSuggestion(connection: SQLiteConnection, _sql: String, id: Long): Unit {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, id)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

/*
 * Executes the given SQL once with the same trackId bound to both placeholder 1 and placeholder 2,
 * then closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun deleteSuggestionsForTrack(
  connection: SQLiteConnection,
  _sql: String,
  trackId: Long,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, trackId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, trackId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

/*
 * Executes the given SQL once, binding now to placeholder 1 and trackId to placeholders 2 and 3;
 * the statement is closed whether or not stepping succeeds.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun dismissSuggestionsForTrack(
  connection: SQLiteConnection,
  _sql: String,
  now: Long,
  trackId: Long,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, now)
    _argIndex = 2
    _stmt.bindLong(_argIndex, trackId)
    _argIndex = 3
    _stmt.bindLong(_argIndex, trackId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

/*
 * Steps a write statement once with the track id as parameter 1, returns the connection's
 * changed-row count, and closes the statement afterwards.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun refreshMissingAudioAnalysisDisplay(
  connection: SQLiteConnection,
  sql: String,
  trackId: Long,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, trackId)
    _stmt.step()
    return getTotalChangedRows(connection)
  } finally {
    _stmt.close()
  }
}

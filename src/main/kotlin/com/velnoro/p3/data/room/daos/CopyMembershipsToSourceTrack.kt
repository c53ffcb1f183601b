/*
 * Runs caller-supplied SQL once with two bound integer arguments and closes the statement even if
 * it throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun copyMembershipsToSourceTrack(
    connection: SQLiteConnection,
    sql: String,
    toSourceTrackId: Long,
    fromSourceTrackId: Long,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // Placeholder order: 1 is toSourceTrackId, 2 is fromSourceTrackId.
    _stmt.bindLong(_argIndex, toSourceTrackId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, fromSourceTrackId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

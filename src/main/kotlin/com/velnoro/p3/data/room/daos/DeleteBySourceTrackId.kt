/*
 * Executes caller-supplied SQL once with sourceTrackId bound to its single placeholder, closing
 * the statement even when binding or stepping fails.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun deleteBySourceTrackId(
    connection: SQLiteConnection,
    sql: String,
    sourceTrackId: Long,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, sourceTrackId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

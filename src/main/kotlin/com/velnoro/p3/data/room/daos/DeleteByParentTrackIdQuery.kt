/*
 * Executes the caller's SQL once with parentTrackId as parameter 1; nothing is returned and the
 * statement is closed in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun deleteByParentTrackIdQuery(
  connection: SQLiteConnection,
  `query`: String,
  parentTrackId: Long,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, parentTrackId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

/*
 * Returns column 0 of the first row of the caller's SQL, with sourceId bound as parameter 1, or 0
 * when no row comes back.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun countBySourceIdQuery(
  connection: SQLiteConnection,
  `query`: String,
  sourceId: Long,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, sourceId)
    val _result: Int
    if (_stmt.step()) {
      _result = _stmt.getLong(0).toInt()
    } else {
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}

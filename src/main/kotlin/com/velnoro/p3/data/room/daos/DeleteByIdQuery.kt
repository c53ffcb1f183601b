/*
 * Binds id as the single positional parameter, steps the caller's SQL once and closes the
 * statement even on failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun deleteByIdQuery(
  connection: SQLiteConnection,
  `query`: String,
  id: Long,
) {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, id)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

/*
 * Executes a caller-supplied statement once, with pendingChanges bound to the first placeholder
 * and id to the second, then closes it; the result of step() is ignored.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun setPendingChangesQuery(
  _sql: String,
  pendingChanges: Int,
  id: Long,
  _connection: SQLiteConnection,
) {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, pendingChanges.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
}

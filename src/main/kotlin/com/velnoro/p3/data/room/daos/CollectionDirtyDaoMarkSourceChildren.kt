/*
 * Executes a single prepared write statement on the supplied connection, binding a sequence number
 * and one source id, and returns nothing.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

// Binds seq first, then the same source id to each of the remaining eight placeholders.
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
internal class CollectionDirtyDaoMarkSourceChildren(
  private val _sql: String,
  private val seq: Long,
  private val sourceId: Long,
) : suspend (SQLiteConnection) -> Unit {
  override suspend fun invoke(_connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, seq)
      _argIndex = 2
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 4
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 5
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 6
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 7
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 8
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 9
      _stmt.bindLong(_argIndex, sourceId)
      // One step runs the statement; its boolean row flag is ignored because only the write's
      // effect matters.
      _stmt.step()
    } finally {
      // Closing in finally releases the statement even when a bind or the step throws.
      _stmt.close()
    }
  }
}

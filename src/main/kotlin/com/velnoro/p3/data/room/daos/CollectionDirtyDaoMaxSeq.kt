/*
 * Runs a single-value query and returns its first column as a Long, closing the statement
 * afterwards.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

// Returns 0 when the query yields no row.
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
internal class CollectionDirtyDaoMaxSeq(
  private val _sql: String,
) : suspend (SQLiteConnection) -> Long {
  override suspend fun invoke(_connection: SQLiteConnection): Long {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Long
      if (_stmt.step()) {
        val _tmp: Long
        // Only column 0 of the first row is read; any further rows or columns are ignored.
        _tmp = _stmt.getLong(0)
        _result = _tmp
      } else {
        _result = 0L
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}

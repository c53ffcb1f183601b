/*
 * Runs a grouped count query with one bound attempt threshold and returns one SyncInboxTypeCount
 * per result row, in the order the query produces them.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun terminalCountsByEntityType(
  connection: SQLiteConnection,
  sql: String,
  maxAttempts: Int,
): List<SyncInboxTypeCount> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    val _argIndex: Int = 1
    // maxAttempts fills the first placeholder and is the only value bound.
    _stmt.bindLong(_argIndex, maxAttempts.toLong())
    // Columns are read by position: entity type first, count second
    val _columnIndexOfEntityType: Int = 0
    val _columnIndexOfCount: Int = 1
    val _result: MutableList<SyncInboxTypeCount> = mutableListOf()
    while (_stmt.step()) {
      val _item: SyncInboxTypeCount
      val _tmpEntityType: String
      _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
      val _tmpCount: Long
      // The count is kept as a Long with no narrowing to Int.
      _tmpCount = _stmt.getLong(_columnIndexOfCount)
      _item = SyncInboxTypeCount(_tmpEntityType,_tmpCount)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

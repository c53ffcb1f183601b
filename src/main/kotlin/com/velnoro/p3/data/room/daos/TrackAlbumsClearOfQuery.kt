/*
 * Binds row ids and busy ids into a caller-supplied statement and gathers the first column of each
 * result row, closing the statement even when a step throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun trackAlbumsClearOfQuery(
  connection: SQLiteConnection,
  sql: String,
  rowIds: List<Long>,
  rowIdsSize: Int,
  busy: List<Long>,
): List<Long> {
  val _stmtAndReturn: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    for (_item in rowIds) {
      _stmtAndReturn.bindLong(_argIndex, _item)
      _argIndex++
    }
    // Slot numbering is 1-based and continues from the rowIds block; with rowIdsSize 3 the first
    // busy id goes to slot 4.
    var _argIndex_1: Int = 1 + rowIdsSize
    for (_item_1 in busy) {
      _stmtAndReturn.bindLong(_argIndex_1, _item_1)
      _argIndex_1++
    }
    val _result: MutableList<Long> = mutableListOf()
    while (_stmtAndReturn.step()) {
      val _item_2: Long
      _item_2 = _stmtAndReturn.getLong(0)
      _result.add(_item_2)
    }
    return _result
  } finally {
    _stmtAndReturn.close()
  }
}

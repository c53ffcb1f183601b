/*
 * Binds the row ids and then the busy ids twice into one prepared statement, and returns column 0
 * of every result row as a Long.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun sourceTracksClearOfQuery(
  connection: SQLiteConnection,
  sql: String,
  rowIds: List<Long>,
  rowIdsSize: Int,
  busy: List<Long>,
  busySize: Int,
): List<Long> {
  val _stmtAndReturn: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    for (_item in rowIds) {
      _stmtAndReturn.bindLong(_argIndex, _item)
      _argIndex++
    }
    var _argIndex_1: Int = 1 + rowIdsSize
    for (_item_1 in busy) {
      _stmtAndReturn.bindLong(_argIndex_1, _item_1)
      _argIndex_1++
    }
    // busy is bound a second time after its first copy, so the statement needs rowIdsSize + 2 ×
    // busySize slots; with rowIds [7] and busy [3, 4], slots 1 to 5 get 7, 3, 4, 3, 4.
    var _argIndex_2: Int = 1 + rowIdsSize + busySize
    for (_item_2 in busy) {
      _stmtAndReturn.bindLong(_argIndex_2, _item_2)
      _argIndex_2++
    }
    val _result: MutableList<Long> = mutableListOf()
    while (_stmtAndReturn.step()) {
      val _item_3: Long
      _item_3 = _stmtAndReturn.getLong(0)
      _result.add(_item_3)
    }
    return _result
  } finally {
    _stmtAndReturn.close()
  }
}

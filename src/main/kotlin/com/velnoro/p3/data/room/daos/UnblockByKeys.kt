/*
 * Binds keys in order to placeholders 1..n, runs the statement once and returns how many rows it
 * changed.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun unblockByKeys(
  connection: SQLiteConnection,
  sql: String,
  keys: List<String>,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // The sql needs one placeholder per key; an empty list binds nothing.
    for (_item: String in keys) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    _stmt.step()
    val _result: Int = getTotalChangedRows(connection).toInt()
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Runs the given SQL with the limit bound to its first parameter and returns column 0 of each row
 * as text, in row order. The statement is closed in finally, whether the function returns or
 * throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantNullableReturnType", "USELESS_CAST")
public fun distinctComments(
  connection: SQLiteConnection,
  sql: String,
  limit: Int
): List<String> {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    val _tmpLimit: Long = limit.toLong()
    _stmt.bindLong(_argIndex, _tmpLimit)
    val _result: MutableList<String> = mutableListOf()
    while (_stmt.step()) {
      val _item: String
      _item = _stmt.getText(0)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

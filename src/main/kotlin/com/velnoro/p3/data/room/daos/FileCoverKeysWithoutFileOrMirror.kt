/*
 * Runs a query with no parameters and returns column 0 of every row as text. The list is empty
 * when nothing matches, and the statement is closed even if reading fails.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal fun fileCoverKeysWithoutFileOrMirror(_connection: SQLiteConnection, sql: String):
    List<String> {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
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

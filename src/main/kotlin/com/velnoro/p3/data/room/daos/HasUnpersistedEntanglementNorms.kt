/*
 * Steps the given SQL once and reports whether the first column of the first row is non-zero. The
 * statement is closed afterwards.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantNullableReturnType", "USELESS_CAST")
public fun hasUnpersistedEntanglementNorms(connection: SQLiteConnection, sql: String): Boolean {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    val _result: Boolean
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp != 0
    } else {
      // A query that returns no row counts as false.
      _result = false
    }
    return _result
  } finally {
    _stmt.close()
  }
}

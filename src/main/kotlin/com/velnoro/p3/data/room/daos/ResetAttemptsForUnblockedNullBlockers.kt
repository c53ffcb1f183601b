/*
 * Executes a write statement once with no bound arguments, then returns how many rows that
 * statement changed, closing the statement even on failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun resetAttemptsForUnblockedNullBlockers(connection: SQLiteConnection, sql: String): Int {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    _stmt.step()
    val _result: Int = getTotalChangedRows(connection).toInt()
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Runs the caller's write statement once and returns how many rows it changed. The prepared
 * statement is closed whether or not execution throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal suspend fun adoptMirrorsForSharedFiles(_connection: SQLiteConnection, sql: String): Int {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    _stmt.step()
    return getTotalChangedRows(_connection)
  } finally {
    _stmt.close()
  }
}

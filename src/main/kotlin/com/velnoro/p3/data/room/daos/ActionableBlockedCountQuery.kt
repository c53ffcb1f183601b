package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

/**
 * Runs the count query [sql] and returns the first column of the first row, or 0 when
 * the query yields no row.
 */
internal suspend fun actionableBlockedCount(connection: SQLiteConnection, sql: String): Int {
  val statement = connection.prepare(sql)
  return try {
    // Only the first row is read; toInt() keeps the low 32 bits, so counts above Int.MAX_VALUE
    // wrap.
    if (statement.step()) statement.getLong(0).toInt() else 0
  } finally {
    statement.close()
  }
}

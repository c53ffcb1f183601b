package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

/**
 * Runs the count query [sql] with [maxAttempts] bound to its first parameter and returns
 * the first column of the first row, or 0 when the query yields no row.
 */
internal suspend fun actionableCount(
  connection: SQLiteConnection,
  sql: String,
  maxAttempts: Int,
): Int {
  val statement = connection.prepare(sql)
  return try {
    // SQLite parameter indexes start at 1, so this fills the first placeholder in the query.
    statement.bindLong(1, maxAttempts.toLong())
    // With no row, step() returns false and the count falls back to 0.
    if (statement.step()) statement.getLong(0).toInt() else 0
  } finally {
    statement.close()
  }
}

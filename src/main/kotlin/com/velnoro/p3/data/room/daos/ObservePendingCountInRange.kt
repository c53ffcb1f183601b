/*
 * Binds minScore and maxScore as the first and second parameters, steps once, and returns the
 * first column as an Int, with 0 when no row is produced.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun observePendingCountInRange(
    connection: SQLiteConnection,
    sql: String,
    minScore: Double,
    maxScore: Double
): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        _stmt.bindDouble(1, minScore)
        _stmt.bindDouble(2, maxScore)
        return if (_stmt.step()) {
            _stmt.getLong(0).toInt()
        } else {
            0
        }
    } finally {
        _stmt.close()
    }
}

/*
 * Runs a query with no parameters on the given connection and returns the first column of its
 * first row as a Long.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class CountAllBlock(
    private val sql: String
) : suspend (SQLiteConnection) -> Long {
    override suspend fun invoke(_connection: SQLiteConnection): Long {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        return try {
            // An empty result gives 0 rather than an error.
            if (_stmt.step()) {
                _stmt.getLong(0)
            } else 0L
        } finally {
            _stmt.close()
        }
    }
}

/*
 * Runs a caller-supplied query on an open connection and reads the first column of the first row
 * as a count.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

internal suspend fun countTracksOnConnection(connection: SQLiteConnection, sql: String): Int {
    val _stmt = connection.prepare(sql)
    try {
        val _result: Int
        if (_stmt.step()) {
            _result = _stmt.getLong(0).toInt()
        } else {
            // A query with no rows yields 0.
            _result = 0
        }
        return _result
    } finally {
        _stmt.close()
    }
}

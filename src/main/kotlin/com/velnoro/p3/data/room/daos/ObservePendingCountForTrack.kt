/*
 * Binds trackId to both parameters of the query and returns its first result column as an Int, or
 * 0 if no row is produced.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun observePendingCountForTrack(
    connection: SQLiteConnection,
    sql: String,
    trackId: Long
): Int {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        _stmt.bindLong(1, trackId)
        _stmt.bindLong(2, trackId)
        return if (_stmt.step()) {
            _stmt.getLong(0).toInt()
        } else {
            0
        }
    } finally {
        _stmt.close()
    }
}

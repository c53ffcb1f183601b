/*
 * Runs a raw counting query: the RoomRawQuery's binding function fills the prepared statement's
 * parameters, then the first column of the first row is returned as an Int, or 0 when no row comes
 * back.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class CountPlaylistTracksRawBlock(
    private val sql: String,
    private val query: RoomRawQuery
) : suspend (SQLiteConnection) -> Int {
    override suspend fun invoke(_connection: SQLiteConnection): Int {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        return try {
            // Binding has to come before step so that the parameters are set when the query
            // executes.
            query.getBindingFunction().invoke(_stmt)
            if (_stmt.step()) {
                _stmt.getLong(0).toInt()
            } else 0
        } finally {
            _stmt.close()
        }
    }
}

/*
 * Executes caller-supplied SQL once, with the track id bound to its first placeholder, and returns
 * the changed-row count, so an unmatched id gives 0.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal suspend fun deleteTrackByIdOnConnection(connection: SQLiteConnection, sql: String, trackId: Int): Int {
    val _stmt = connection.prepare(sql)
    try {
        val _argIndex = 1
        _stmt.bindLong(_argIndex, trackId.toLong())
        _stmt.step()
        return getTotalChangedRows(connection).toInt()
    } finally {
        // Closed in finally, so a failing step still releases the statement.
        _stmt.close()
    }
}

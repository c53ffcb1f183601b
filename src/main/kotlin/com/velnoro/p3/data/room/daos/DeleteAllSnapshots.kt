/*
 * Empties playlist_snapshots with an unfiltered DELETE and returns the number of rows removed.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.deleteAllSnapshots(): Int {
    val _sql: String = "DELETE FROM playlist_snapshots"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _result: Int
        try {
            _stmt.step()
            // On an already empty table this is 0.
            _result = getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
        _result
    }
}

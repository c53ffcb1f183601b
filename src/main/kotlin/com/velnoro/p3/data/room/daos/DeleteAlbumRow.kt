/*
 * Deletes the albums row with the given id and returns how many rows were removed.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.deleteAlbumRow(albumId: Long): Int {
    val _sql: String = "DELETE FROM albums WHERE id = :albumId"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _result: Int
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, albumId)
            _stmt.step()
            // The result is 0 when no album has that id, so callers can tell a no-op from a
            // deletion.
            _result = getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
        _result
    }
}

/*
 * Removes every track_albums link for one album and returns how many links were deleted.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.deleteTrackAlbumsFor(albumId: Long): Int {
    val _sql: String = "DELETE FROM track_albums WHERE album_id = :albumId"
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _result: Int
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, albumId)
            _stmt.step()
            // The count covers only links on the given album id. Links the same tracks hold to
            // other albums are untouched.
            _result = getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
        _result
    }
}

/*
 * Moves source_tracks rows from a duplicate album to the canonical one and returns how many rows
 * were moved.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.repointSourceTracks(canonicalAlbumId: Long, duplicateAlbumId: Long): Int {
    // With OR IGNORE, a row whose new album id would break a constraint keeps pointing at the
    // duplicate and is left out of the returned count.
    val _sql: String = "\n" + "            UPDATE OR IGNORE source_tracks\n" + "               SET tangle_album_id = :canonical\n" + "             WHERE tangle_album_id = :duplicate\n" + "        "
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _result: Int
        try {
            // :canonical binds at index 1 and :duplicate at index 2, in order of first appearance
            // in the SQL.
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, canonicalAlbumId)
            _argIndex = 2
            _stmt.bindLong(_argIndex, duplicateAlbumId)
            _stmt.step()
            _result = getTotalChangedRows(_connection)
        } finally {
            _stmt.close()
        }
        _result
    }
}

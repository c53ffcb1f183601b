/*
 * Links every track of a duplicate album to the canonical album as well, by copying the
 * duplicate's track_albums rows with the album id swapped.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.copyTrackAlbumsToCanonical(canonicalAlbumId: Long, duplicateAlbumId: Long) {
    // With OR IGNORE, a copied row that breaks a table constraint is skipped instead of failing
    // the statement. The duplicate's own rows stay in place.
    val _sql: String = "\n" + "            INSERT OR IGNORE INTO track_albums (track_id, album_id)\n" + "            SELECT ta.track_id, :canonical\n" + "              FROM track_albums ta\n" + "             WHERE ta.album_id = :duplicate\n" + "        "
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            // Named parameters take indexes in order of first appearance, so :canonical is 1 and
            // :duplicate is 2.
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, canonicalAlbumId)
            _argIndex = 2
            _stmt.bindLong(_argIndex, duplicateAlbumId)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}

/*
 * Stores a computed artist_name_norm on one track, only if that track's artist_name still equals
 * the value the norm was computed from.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.updateTrackArtistNorm(artistNameNorm: String, trackId: Long, artistName: String) {
    // The artist_name check means that if the name changed after it was read, nothing is written.
    // The row then stays in selectTrackArtistsNeedingNormBackfill results and is computed again.
    val _sql: String = "\n" + "            UPDATE tracks\n" + "               SET artist_name_norm = ?\n" + "             WHERE id = ?\n" + "               AND artist_name = ?\n" + "        "
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // The bind order follows the placeholders: the norm, then the id, then the artist
            // name. This matches the parameter order.
            _stmt.bindText(_argIndex, artistNameNorm)
            _argIndex = 2
            _stmt.bindLong(_argIndex, trackId)
            _argIndex = 3
            _stmt.bindText(_argIndex, artistName)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}

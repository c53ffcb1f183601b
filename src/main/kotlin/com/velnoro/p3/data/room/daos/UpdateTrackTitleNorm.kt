/*
 * Stores a computed title_norm on one track, found by id only.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun PostMigrationDao_Impl.updateTrackTitleNorm(titleNorm: String, trackId: Long) {
    // There is no check against the current title, so the value is written even if the title
    // changed after it was read. No count is returned.
    val _sql: String = "\n" + "            UPDATE tracks\n" + "               SET title_norm = ?\n" + "             WHERE id = ?\n" + "        "
    return performSuspending(__db, false, true) { _connection: SQLiteConnection ->
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // The norm binds at index 1 and the id at index 2.
            _stmt.bindText(_argIndex, titleNorm)
            _argIndex = 2
            _stmt.bindLong(_argIndex, trackId)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}

/*
 * Runs a caller-supplied statement once for one track, binding a release date and a record label
 * into nine positional slots, and returns how many rows SQLite reports as changed. A null argument
 * binds SQL NULL rather than being skipped, so each of the nine slots is bound on every call.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

internal suspend fun enrichTrackMetadataOnConnection(
    connection: SQLiteConnection,
    sql: String,
    releaseDate: String?,
    recordLabel: String?,
    trackId: Long,
): Int {
    val _stmt = connection.prepare(sql)
    try {
        // Slot order is date at 1, 2 and 7, label at 3, 4, 5, 8 and 9, and id at 6; it must match
        // the placeholder order in the passed SQL, or values land in the wrong places.
        var _argIndex = 1
        if (releaseDate == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, releaseDate)
        _argIndex = 2
        if (releaseDate == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, releaseDate)
        _argIndex = 3
        if (recordLabel == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, recordLabel)
        _argIndex = 4
        if (recordLabel == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, recordLabel)
        _argIndex = 5
        if (recordLabel == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, recordLabel)
        _argIndex = 6
        _stmt.bindLong(_argIndex, trackId)
        _argIndex = 7
        if (releaseDate == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, releaseDate)
        _argIndex = 8
        if (recordLabel == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, recordLabel)
        _argIndex = 9
        if (recordLabel == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, recordLabel)
        // Stepped once: only the change count is read afterwards.
        _stmt.step()
        return getTotalChangedRows(connection).toInt()
    } finally {
        _stmt.close()
    }
}

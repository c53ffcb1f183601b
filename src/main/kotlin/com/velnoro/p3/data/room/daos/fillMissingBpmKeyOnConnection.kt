package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

/**
 * Applies a caller-supplied statement for one track with a tempo and a key, filling nine
 * positional placeholders, and returns the changed-row count. Null inputs bind SQL NULL in every
 * slot they occupy.
 */
internal suspend fun fillMissingBpmKeyOnConnection(
    connection: SQLiteConnection,
    sql: String,
    bpm: Float?,
    key: String?,
    trackId: Long,
): Int {
    val _stmt = connection.prepare(sql)
    try {
        // Order is bpm at 1, 2 and 7, key at 3, 4, 5, 8 and 9, and trackId at 6; it must line up
        // with the SQL text.
        var _argIndex = 1
        // The Float widens to Double for binding, so 120.5f binds as exactly 120.5.
        if (bpm == null) _stmt.bindNull(_argIndex) else _stmt.bindDouble(_argIndex, bpm.toDouble())
        _argIndex = 2
        if (bpm == null) _stmt.bindNull(_argIndex) else _stmt.bindDouble(_argIndex, bpm.toDouble())
        _argIndex = 3
        if (key == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, key)
        _argIndex = 4
        if (key == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, key)
        _argIndex = 5
        if (key == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, key)
        _argIndex = 6
        _stmt.bindLong(_argIndex, trackId)
        _argIndex = 7
        if (bpm == null) _stmt.bindNull(_argIndex) else _stmt.bindDouble(_argIndex, bpm.toDouble())
        _argIndex = 8
        if (key == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, key)
        _argIndex = 9
        if (key == null) _stmt.bindNull(_argIndex) else _stmt.bindText(_argIndex, key)
        _stmt.step()
        return getTotalChangedRows(connection).toInt()
    } finally {
        // Released even when step throws.
        _stmt.close()
    }
}

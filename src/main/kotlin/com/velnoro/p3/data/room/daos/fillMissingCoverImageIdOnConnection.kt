package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

/**
 * Runs caller-supplied SQL once with the image id in placeholder 1 and the track id in placeholder
 * 2, returning how many rows changed.
 */
internal suspend fun fillMissingCoverImageIdOnConnection(
    connection: SQLiteConnection,
    sql: String,
    imageId: Long,
    trackId: Long,
): Int {
    val _stmt = connection.prepare(sql)
    try {
        var _argIndex = 1
        _stmt.bindLong(_argIndex, imageId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, trackId)
        _stmt.step()
        return getTotalChangedRows(connection).toInt()
    } finally {
        // Closed even if step throws.
        _stmt.close()
    }
}

/*
 * Runs the given SQL once with a text subject id and a long source track id, and returns the
 * changed-row count that the connection reports afterwards.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

suspend fun setLocalObservationSubjectIdIfAbsent(
    connection: SQLiteConnection,
    _sql: String,
    localObservationSubjectId: String,
    sourceTrackId: Long,
): Int {
    val _stmt = connection.prepare(_sql)
    try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, localObservationSubjectId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceTrackId)
        _stmt.step()
        // The count is read from the same connection right after the step, before the finally
        // block closes the statement.
        return getTotalChangedRows(connection)
    } finally {
        _stmt.close()
    }
}

/*
 * Reads one row from a raw query and turns it into TagQueryStats.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndex
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.djlibrary.domain.core.TagQueryStats

// Runs a raw stats query; a missing totalTagCount column counts as 0.
internal suspend fun readTagStatsRaw(
    connection: SQLiteConnection,
    sql: String,
    query: RoomRawQuery,
): TagQueryStats {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // The query's own binding function fills the placeholders before the first step.
        query.getBindingFunction().invoke(_stmt)
        // getColumnIndex returns -1 for a missing column rather than throwing.
        val _columnIndexOfTotalTagCount: Int = getColumnIndex(_stmt, "totalTagCount")
        val _result: TagQueryStats
        if (_stmt.step()) {
            val _tmpTotalTagCount: Int
            if (_columnIndexOfTotalTagCount == -1) {
                _tmpTotalTagCount = 0
            } else {
                // The count is narrowed from Long to Int.
                _tmpTotalTagCount = _stmt.getLong(_columnIndexOfTotalTagCount).toInt()
            }
            _result = TagQueryStats(totalTagCount = _tmpTotalTagCount)
        } else {
            // An empty result throws IllegalStateException rather than returning a zero count.
            error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.velnoro.p3.domain.core.TagQueryStats'.")
        }
        return _result
    } finally {
        _stmt.close()
    }
}

/*
 * Prepares the query, binds the row ids from parameter 1 followed by five copies of the busy ids,
 * and collects column 0 of every returned row; the finally block closes the statement even on
 * failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

/**
 * Binds [rowIds] first, then [busy] five times in a row, and returns the
 * first column of every result row.
 */
suspend fun imagesClearOf(
    connection: SQLiteConnection,
    sql: String,
    rowIds: List<Long>,
    inputSize: Int,
    busy: List<Long>,
    busySize: Int,
): List<Long> {
    val statement = connection.prepare(sql)
    try {
        var idx = 1
        for (v in rowIds) {
            statement.bindLong(idx, v)
            idx++
        }
        // Block starts come from inputSize and busySize rather than idx, so both must equal their
        // list lengths; with 2 and 3, the blocks begin at 3, 6, 9, 12 and 15.
        idx = 1 + inputSize
        for (v in busy) {
            statement.bindLong(idx, v)
            idx++
        }
        idx = 1 + inputSize + busySize
        for (v in busy) {
            statement.bindLong(idx, v)
            idx++
        }
        idx = 1 + inputSize + busySize + busySize
        for (v in busy) {
            statement.bindLong(idx, v)
            idx++
        }
        idx = 1 + inputSize + busySize + busySize + busySize
        for (v in busy) {
            statement.bindLong(idx, v)
            idx++
        }
        idx = 1 + inputSize + busySize + busySize + busySize + busySize
        for (v in busy) {
            statement.bindLong(idx, v)
            idx++
        }
        val result = ArrayList<Long>()
        // Stepping until it returns false reads every row, and no rows yields an empty list.
        while (statement.step()) {
            result.add(statement.getLong(0))
        }
        return result
    } finally {
        statement.close()
    }
}

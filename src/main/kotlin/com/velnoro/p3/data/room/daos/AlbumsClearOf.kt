/*
 * Prepares the query, binds the row ids from parameter 1 and then three copies of the busy ids,
 * and returns column 0 of every row in step order; the finally block closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

/**
 * Binds [rowIds] first, then [busy] three times in a row, and returns the
 * first column of every result row.
 */
suspend fun albumsClearOf(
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
        // Each block start uses inputSize and busySize, so these must match the list lengths; with
        // 2 and 3, the busy blocks start at 3, 6 and 9.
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
        val result = ArrayList<Long>()
        while (statement.step()) {
            result.add(statement.getLong(0))
        }
        return result
    } finally {
        statement.close()
    }
}

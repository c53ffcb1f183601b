/*
 * Binds a table name and the ids into one statement, steps it once, and closes it in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

/**
 * Binds [table] first, then [rowIds], then [maxSeq], and runs the statement.
 */
suspend fun deleteCaptured(
    connection: SQLiteConnection,
    sql: String,
    table: String,
    rowIds: List<Long>,
    inputSize: Int,
    maxSeq: Long,
) {
    val statement = connection.prepare(sql)
    try {
        statement.bindText(1, table)
        var idx = 2
        for (v in rowIds) {
            statement.bindLong(idx, v)
            idx++
        }
        // maxSeq goes right after the ids: with inputSize 3 it lands at parameter 5.
        statement.bindLong(2 + inputSize, maxSeq)
        statement.step()
    } finally {
        statement.close()
    }
}

package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

/**
 * Returns the first column of the first row, or 0 when there is no row.
 */
suspend fun count(
    connection: SQLiteConnection,
    sql: String,
): Long {
    val statement = connection.prepare(sql)
    try {
        // An empty result reads as 0, the same as a counted zero.
        return if (statement.step()) statement.getLong(0) else 0L
    } finally {
        statement.close()
    }
}

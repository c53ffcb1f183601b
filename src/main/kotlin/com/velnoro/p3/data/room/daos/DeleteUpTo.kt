package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

/** Runs the statement with [seq] bound to its first parameter. */
suspend fun deleteUpTo(
    connection: SQLiteConnection,
    sql: String,
    seq: Long,
) {
    val statement = connection.prepare(sql)
    try {
        statement.bindLong(1, seq)
        // The finally block closes the statement even when binding or stepping throws.
        statement.step()
    } finally {
        statement.close()
    }
}

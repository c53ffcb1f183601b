/*
 * Prepares the statement, steps it once while ignoring any row, and then closes it.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

// Runs a parameterless statement once.
suspend fun clear(connection: SQLiteConnection, sql: String) {
    val statement = connection.prepare(sql)
    try {
        statement.step()
    } finally {
        statement.close()
    }
}

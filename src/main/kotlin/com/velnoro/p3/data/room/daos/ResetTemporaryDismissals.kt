/*
 * Binds now as the query's single parameter and runs it once, returning nothing; the statement is
 * closed whether or not execution throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun resetTemporaryDismissals(
    connection: SQLiteConnection,
    sql: String,
    now: Long
) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}

/*
 * Binds now to the first parameter and the suggestion id to the second, runs the statement once,
 * and closes it afterwards even on failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun restoreDismissedSuggestion(
    connection: SQLiteConnection,
    sql: String,
    now: Long,
    id: Long
) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}

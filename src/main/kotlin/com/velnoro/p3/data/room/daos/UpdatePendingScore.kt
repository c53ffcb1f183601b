/*
 * Runs one statement with score, updatedAt and id bound to parameters 1, 2 and 3, so the SQL's
 * placeholders must appear in that order. Nothing is returned, and the statement is closed in
 * every case.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun updatePendingScore(
    connection: SQLiteConnection,
    sql: String,
    score: Double,
    updatedAt: Long,
    id: Long
) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, score)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}

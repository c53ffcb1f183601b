/*
 * Runs the given SQL once with the new text id at source in placeholder 1 and the row id in
 * placeholder 2, then closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

suspend fun updateIdAtSource(
    connection: SQLiteConnection,
    _sql: String,
    idAtSource: String,
    id: Long,
) {
    val _stmt = connection.prepare(_sql)
    try {
        var _argIndex = 1
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}

/*
 * Prepares the supplied SQL on a connection, binds toSourceTrackId as parameter 1 and
 * fromSourceTrackId as parameter 2, and executes it once.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class CopyPositionsToSourceTrackBlock(
    private val sql: String,
    private val toSourceTrackId: Long,
    private val fromSourceTrackId: Long
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(_connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            _stmt.bindLong(1, toSourceTrackId)
            _stmt.bindLong(2, fromSourceTrackId)
            // One step runs the statement and any result row is ignored; the finally block closes
            // the statement even if binding or stepping throws.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}

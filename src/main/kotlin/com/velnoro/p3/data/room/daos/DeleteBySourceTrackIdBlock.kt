/*
 * Executes one write bound only to a source track id in parameter 1, stepping it once and closing
 * the statement in finally even when stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal class DeleteBySourceTrackIdBlock(
    private val sql: String,
    private val sourceTrackId: Long
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(_connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            _stmt.bindLong(1, sourceTrackId)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}

/*
 * Executes one write for a playlist key, binding the source type converted to text by the dao's
 * converters, the source id and the tag id to parameters 1 to 3.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal class DeleteAllForPlaylistBlock(
    private val sql: String,
    private val dao: SourceTrackPlaylistPositionDao_Impl,
    private val tagSource: SourceTypeEntity,
    private val sourceId: Long,
    private val tagIdAtSource: String
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(_connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            _stmt.bindText(1, dao.__converters.fromSourceEnumToString(tagSource))
            _stmt.bindLong(2, sourceId)
            _stmt.bindText(3, tagIdAtSource)
            // A single step runs it, and the finally block closes the statement whether or not it
            // throws.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}

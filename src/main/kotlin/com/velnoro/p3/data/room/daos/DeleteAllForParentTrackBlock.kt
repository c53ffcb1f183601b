/*
 * Executes one write scoped to a playlist and a parent track. Parameters 1 to 3 hold the source
 * type as text, the source id and the tag id, and parameter 4 holds the parent track id. The
 * statement is stepped once and is closed even if binding or stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal class DeleteAllForParentTrackBlock(
    private val sql: String,
    private val dao: SourceTrackPlaylistPositionDao_Impl,
    private val tagSource: SourceTypeEntity,
    private val sourceId: Long,
    private val tagIdAtSource: String,
    private val parentTrackId: Long
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(_connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            _stmt.bindText(1, dao.__converters.fromSourceEnumToString(tagSource))
            _stmt.bindLong(2, sourceId)
            _stmt.bindText(3, tagIdAtSource)
            _stmt.bindLong(4, parentTrackId)
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}

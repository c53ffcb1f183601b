/*
 * Executes one write keyed by a source track and a playlist. Unlike the playlist-only blocks, the
 * source track id takes parameter 1, so the source type text, source id and tag id shift to
 * parameters 2 to 4.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal class DeleteBySourceTrackAndPlaylistBlock(
    private val sql: String,
    private val sourceTrackId: Long,
    private val dao: SourceTrackPlaylistPositionDao_Impl,
    private val tagSource: SourceTypeEntity,
    private val sourceId: Long,
    private val tagIdAtSource: String
) : suspend (SQLiteConnection) -> Unit {
    override suspend fun invoke(_connection: SQLiteConnection) {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        try {
            _stmt.bindLong(1, sourceTrackId)
            _stmt.bindText(2, dao.__converters.fromSourceEnumToString(tagSource))
            _stmt.bindLong(3, sourceId)
            _stmt.bindText(4, tagIdAtSource)
            // The statement is stepped once with no rows read, then closed in finally.
            _stmt.step()
        } finally {
            _stmt.close()
        }
    }
}

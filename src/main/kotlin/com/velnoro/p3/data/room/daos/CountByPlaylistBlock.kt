/*
 * Counts rows for one playlist key. The dao's converters turn the source type into text, and that
 * text, the source id and the tag id fill parameters 1 to 3. The first column of the first row
 * comes back as an Int.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal class CountByPlaylistBlock(
    private val sql: String,
    private val dao: SourceTrackPlaylistPositionDao_Impl,
    private val tagSource: SourceTypeEntity,
    private val sourceId: Long,
    private val tagIdAtSource: String
) : suspend (SQLiteConnection) -> Int {
    override suspend fun invoke(_connection: SQLiteConnection): Int {
        val _stmt: SQLiteStatement = _connection.prepare(sql)
        return try {
            _stmt.bindText(1, dao.__converters.fromSourceEnumToString(tagSource))
            _stmt.bindLong(2, sourceId)
            _stmt.bindText(3, tagIdAtSource)
            if (_stmt.step()) {
                // toInt keeps only the low 32 bits of the Long count; when no row comes back the
                // result is 0.
                _stmt.getLong(0).toInt()
            } else {
                0
            }
        } finally {
            _stmt.close()
        }
    }
}

/*
 * Executes the caller-supplied SQL with the tag source, bound as converter text, in parameter 1
 * and the source id in parameter 2; the statement is closed in finally even on failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackPlaylistPositionDao_Impl.deletePendingRemovalRowsForSource(
    _connection: SQLiteConnection,
    _sql: String,
    tagSource: SourceTypeEntity,
    sourceId: Long,
) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}

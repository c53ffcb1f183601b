/*
 * Executes the caller-supplied SQL with three bound values in parameters 1 to 3: the tag source as
 * converter text, the source id and the tag id at source. The statement is closed even when
 * binding or stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackPlaylistPositionDao_Impl.deletePendingAdditionsForTag(
    _connection: SQLiteConnection,
    _sql: String,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, tagIdAtSource)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}

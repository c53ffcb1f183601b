/*
 * Executes one caller-supplied SQL statement on the given connection after binding the source
 * track id, the tag source as text, the source id, the tag id at source and the position to
 * parameters 1 through 5; nothing is returned.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackPlaylistPositionDao_Impl.deleteEntryByPosition(
    _connection: SQLiteConnection,
    _sql: String,
    sourceTrackId: Long,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
    position: Int,
) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex = 2
        val _tmp: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 3
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 4
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex = 5
        // The Int position is widened to Long for bindLong.
        _stmt.bindLong(_argIndex, position.toLong())
        _stmt.step()
    } finally {
        _stmt.close()
    }
}

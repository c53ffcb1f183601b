/*
 * Executes caller-supplied SQL whose first three parameters hold the tag source text, source id
 * and tag id at source, followed by one parameter per parent track id.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackPlaylistPositionDao_Impl.deletePendingRemovalForParentTracks(
    _connection: SQLiteConnection,
    _sql: String,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
    parentTrackIds: List<Long>,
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
        _argIndex = 4
        // Ids bind from index 4 upward in list order, so [7, 9] fills 4 and 5; _sql needs exactly
        // that many placeholders.
        for (_item: Long in parentTrackIds) {
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        _stmt.step()
    } finally {
        _stmt.close()
    }
}

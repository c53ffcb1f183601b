package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Body for [SourceTrackTagDao.getParentTrackIdsForTag]. No `status` value is
 * read back; column 0 of each row maps directly to the Long return list.
 */
internal suspend fun SourceTrackTagDao_Impl.queryParentTrackIdsForTag(
    connection: SQLiteConnection,
    sql: String,
    tagIdAtSource: String,
    tagSource: SourceTypeEntity,
    sourceId: Long,
): List<Long> {
    val _stmt = connection.prepare(sql)
    try {
        var _argIndex = 1
        // Binding order here is tag id, tag source, source id, unlike queryByTag; it must follow
        // this query's own placeholder order.
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex = 2
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex = 3
        _stmt.bindLong(_argIndex, sourceId)
        val _result = mutableListOf<Long>()
        while (_stmt.step()) {
            val _item: Long
            // Read by position, so the id must be the first selected column.
            _item = _stmt.getLong(0)
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}

/*
 * Fetches the rows for one tag source and source id and returns each as a `SourceTrackTagEntity`.
 * The enum source is bound as its converter string at position 1 and the source id at position 2.
 * Column positions are then resolved by name and read on each step. Every call prepares its own
 * statement and closes it in `finally`.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * SELECT body for [SourceTrackTagDao.getPendingRemovalRowsForSource].
 * Rebuilds a [SourceTrackTagEntity] per row using the `__converters`
 * instance of [SourceTrackTagDao_Impl], decoding the `tag_source` TEXT
 * column back to [SourceTypeEntity] and the `status` TEXT column back to
 * [CrossRefStatus] via `__CrossRefStatus_stringToEnum`.
 */
internal suspend fun SourceTrackTagDao_Impl.queryPendingRemovalRowsForSource(
    connection: SQLiteConnection,
    sql: String,
    tagSource: SourceTypeEntity,
    sourceId: Long,
): List<SourceTrackTagEntity> {
    val _stmt = connection.prepare(sql)
    try {
        var _argIndex = 1
        // The bound text comes from the same converter that decodes `tag_source` below, so the
        // filter and the read-back use one string form per enum value.
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        // Indexes are looked up once, outside the loop. An absent column name throws before
        // stepping starts.
        val _columnIndexOfSourceTrackId = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfStatus = getColumnIndexOrThrow(_stmt, "status")
        val _result = mutableListOf<SourceTrackTagEntity>()
        while (_stmt.step()) {
            val _item: SourceTrackTagEntity
            val _tmpSourceTrackId: Long
            _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
            val _tmpTagSource: SourceTypeEntity
            val _tmpTagSourceRaw: String
            _tmpTagSourceRaw = _stmt.getText(_columnIndexOfTagSource)
            _tmpTagSource = __converters.fromStringToSourceEnum(_tmpTagSourceRaw)
            val _tmpSourceId: Long
            _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
            val _tmpTagIdAtSource: String
            _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
            val _tmpStatus: CrossRefStatus
            val _tmp: String
            _tmp = _stmt.getText(_columnIndexOfStatus)
            _tmpStatus = __CrossRefStatus_stringToEnum(_tmp)
            _item = SourceTrackTagEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpStatus)
            _result.add(_item)
        }
        // With no matching rows the loop never runs and the list is empty.
        return _result
    } finally {
        _stmt.close()
    }
}

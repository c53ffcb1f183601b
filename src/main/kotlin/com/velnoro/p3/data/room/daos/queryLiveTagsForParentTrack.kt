/*
 * Fetches the tag rows tied to one parent track id and maps every result row into a
 * `SourceTrackTagEntity`. The single parent id is bound at position 1, and column positions are
 * looked up by name. Each step then reads the five columns in turn and appends one entity. The
 * prepared statement lives only for this call and is closed in `finally`.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * SELECT body for [SourceTrackTagDao.getLiveTagsForParentTrack]. Rebuilds a
 * [SourceTrackTagEntity] per row using the `__converters` instance of
 * [SourceTrackTagDao_Impl], decoding the `tag_source` TEXT column back to
 * [SourceTypeEntity] and the `status` TEXT column back to [CrossRefStatus]
 * via `__CrossRefStatus_stringToEnum`.
 */
internal suspend fun SourceTrackTagDao_Impl.queryLiveTagsForParentTrack(
    connection: SQLiteConnection,
    sql: String,
    parentTrackId: Long,
): List<SourceTrackTagEntity> {
    val _stmt = connection.prepare(sql)
    try {
        var _argIndex = 1
        _stmt.bindLong(_argIndex, parentTrackId)
        // Resolving indexes by name makes the reads independent of column order in the SELECT. A
        // missing column throws here, before any row is consumed.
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
            // Status is read as raw text and turned into a `CrossRefStatus` here, so whatever text
            // the table holds must be one the decoder accepts.
            _tmpStatus = __CrossRefStatus_stringToEnum(_tmp)
            _item = SourceTrackTagEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpStatus)
            _result.add(_item)
        }
        // An empty result set returns an empty list.
        return _result
    } finally {
        _stmt.close()
    }
}

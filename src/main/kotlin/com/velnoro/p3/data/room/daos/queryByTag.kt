/*
 * Looks up the cross-reference rows that match one tag source, source id and tag id, and returns
 * them as entities in cursor order. The caller supplies the SQL text. The enum source is bound
 * first through the DAO converter, then the two ids. Column positions are resolved by name once
 * before any row is read. The statement is closed in `finally`, so a conversion failure partway
 * through the rows still releases it.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * SELECT body for [SourceTrackTagDao.getByTag]. Rebuilds a
 * [SourceTrackTagEntity] per row using the `__converters` instance of
 * [SourceTrackTagDao_Impl].
 *
 * `status` is decoded via `__CrossRefStatus_stringToEnum`.
 */
internal suspend fun SourceTrackTagDao_Impl.queryByTag(
    connection: SQLiteConnection,
    sql: String,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
): List<SourceTrackTagEntity> {
    val _stmt = connection.prepare(sql)
    try {
        var _argIndex = 1
        // Positions are 1-based and must follow the placeholder order in `sql`: the source string
        // at 1, `sourceId` at 2 and `tagIdAtSource` at 3.
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, tagIdAtSource)
        // These lookups run after binding but before the first step. Each one throws if its named
        // column is absent from the result, so a changed SELECT list fails before any row is read.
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
        // When no rows match, the loop never runs and an empty list comes back, not null.
        return _result
    } finally {
        _stmt.close()
    }
}

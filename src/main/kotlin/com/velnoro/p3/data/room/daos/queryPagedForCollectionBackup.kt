/*
 * Reads one page of tag cross-reference rows for backup, with the page size and starting row
 * supplied by the caller. Both Int arguments are widened to Long for binding. Column positions are
 * resolved by name, and each stepped row becomes one `SourceTrackTagEntity` in cursor order. The
 * statement is closed in `finally` whether the page reads fully or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Body for [SourceTrackTagDao.getPagedForCollectionBackup]. Binds `limit`
 * and `offset` as the first and second arguments and rebuilds a
 * [SourceTrackTagEntity] per row.
 */
internal suspend fun SourceTrackTagDao_Impl.queryPagedForCollectionBackup(
    connection: SQLiteConnection,
    sql: String,
    limit: Int,
    offset: Int,
): List<SourceTrackTagEntity> {
    val _stmt = connection.prepare(sql)
    try {
        var _argIndex = 1
        // Widening from Int to Long cannot overflow. For example, limit 50 and offset 100 bind as
        // 50L at position 1 and 100L at position 2, so the placeholders in `sql` must appear in
        // that order.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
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
        // A page that starts past the last row comes back as an empty list.
        return _result
    } finally {
        _stmt.close()
    }
}

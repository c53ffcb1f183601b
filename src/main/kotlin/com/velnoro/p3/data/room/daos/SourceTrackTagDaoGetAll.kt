/*
 * Reads every row that a caller-supplied, parameterless query returns and maps each into a
 * SourceTrackTagEntity, keeping the statement's row order. Nothing is bound, so the query text
 * alone decides which rows come back, and an empty result gives an empty list.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

@Suppress("UNCHECKED_CAST")
internal fun SourceTrackTagDao_Impl.getAllFromConnection(
	connection: SQLiteConnection,
	_sql: String,
): List<SourceTrackTagEntity> {
    val _stmtText: String = _sql
    val _stmt: SQLiteStatement = connection.prepare(_stmtText)
    try {
        // Columns are found by name once before stepping, so a query missing any of the five named
        // columns throws here before reading a row, and the query may list them in any order.
        val _columnIndexOfSourceTrackId: Int =
            getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int =
            getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackTagEntity> = mutableListOf()
        while (_stmt.step()) {
            val _item: SourceTrackTagEntity
            val _tmpSourceTrackId: Long
            _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
            val _tmpTagSource: SourceTypeEntity
            val _tmpTagSourceText: String
            _tmpTagSourceText = _stmt.getText(_columnIndexOfTagSource)
            _tmpTagSource = __converters.fromStringToSourceEnum(_tmpTagSourceText)
            val _tmpSourceId: Long
            _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
            val _tmpTagIdAtSource: String
            _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
            val _tmpStatus: CrossRefStatus
            val _tmpStatusText: String
            _tmpStatusText = _stmt.getText(_columnIndexOfStatus)
            _tmpStatus = __CrossRefStatus_stringToEnum(_tmpStatusText)
            // Arguments are positional: source track id, tag source, source id, tag id at source,
            // status.
            _item =
                SourceTrackTagEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpStatus)
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}

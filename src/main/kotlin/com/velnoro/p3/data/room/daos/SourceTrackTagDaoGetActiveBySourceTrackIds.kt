/*
 * Runs a caller-supplied query that takes a list of source track ids and turns every row it
 * returns into a SourceTrackTagEntity, in the order the statement yields them. Placeholders are
 * filled from the list, column positions are resolved by name once, and each row's tag source and
 * status text go through their conversions. Any narrowing to active rows lives in the query text,
 * as no row is skipped here.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

@Suppress("UNCHECKED_CAST")
internal fun SourceTrackTagDao_Impl.getActiveBySourceTrackIdsFromConnection(
	connection: SQLiteConnection,
	_sql: String,
	sourceTrackIds: List<Long>,
): List<SourceTrackTagEntity> {
    val _stmtText: String = _sql
    val _stmt: SQLiteStatement = connection.prepare(_stmtText)
    try {
        // Placeholders count from 1 and take ids in list order, so [7, 9] fills ?1 and ?2; the
        // query needs one placeholder per id.
        var _argIndex: Int = 1
        for (_item in sourceTrackIds) {
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        val _columnIndexOfSourceTrackId: Int =
            getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int =
            getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackTagEntity> = mutableListOf()
        while (_stmt.step()) {
            val _entity: SourceTrackTagEntity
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
            _entity =
                SourceTrackTagEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpStatus)
            _result.add(_entity)
        }
        return _result
    } finally {
        _stmt.close()
    }
}

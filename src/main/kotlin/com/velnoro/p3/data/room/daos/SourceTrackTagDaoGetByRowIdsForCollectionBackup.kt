/*
 * Loads the rows for a list of row ids through a caller-supplied query and maps each into a
 * SourceTrackTagEntity. The statement is prepared on the given connection, every id is bound in
 * turn, columns are resolved by name, and rows are converted one by one until the statement runs
 * out.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

@Suppress("UNCHECKED_CAST")
internal fun SourceTrackTagDao_Impl.getByRowIdsForCollectionBackupFromConnection(
	connection: SQLiteConnection,
	_sql: String,
	rowIds: List<Long>,
): List<SourceTrackTagEntity> {
    val _stmtText: String = _sql
    val _stmt: SQLiteStatement = connection.prepare(_stmtText)
    try {
        // Ids bind to placeholders 1, 2, 3 and so on in list order, e.g. [40, 41, 42] fills ?1 to
        // ?3; the query must carry one placeholder per id, and an empty list leaves nothing bound.
        var _argIndex: Int = 1
        for (_item in rowIds) {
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
        // The returned list follows the statement's row order, not the order of rowIds, and holds
        // one entity per returned row.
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

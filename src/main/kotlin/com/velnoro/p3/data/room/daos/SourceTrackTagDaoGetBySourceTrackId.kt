/*
 * Runs a caller-supplied query with a single source track id bound and maps each returned row into
 * a SourceTrackTagEntity. Column positions are looked up by name once. Each step then reads the
 * five columns, converting the tag source and status text into their enum forms, and the statement
 * is closed however the function exits.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

@Suppress("UNCHECKED_CAST")
internal fun SourceTrackTagDao_Impl.getBySourceTrackIdFromConnection(
	connection: SQLiteConnection,
	_sql: String,
	sourceTrackId: Long,
): List<SourceTrackTagEntity> {
    val _stmtText: String = _sql
    val _stmt: SQLiteStatement = connection.prepare(_stmtText)
    try {
        // The id goes to placeholder 1, the first parameter of the query.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceTrackId)
        val _columnIndexOfSourceTrackId: Int =
            getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int =
            getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackTagEntity> = mutableListOf()
        // One entity is added per row; if no row matches the id, the loop never runs and an empty
        // list comes back.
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
            // The constructor takes its values by position, so changing the entity's parameter
            // order means changing this call too.
            _item =
                SourceTrackTagEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpStatus)
            _result.add(_item)
        }
        return _result
    } finally {
        _stmt.close()
    }
}

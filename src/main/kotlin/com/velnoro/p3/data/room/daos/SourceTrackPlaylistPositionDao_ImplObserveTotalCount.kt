/*
 * Counts rows for one tag at one source by binding the source type as text, the source id and the
 * tag id. It returns the first column as an Int, or 0 when the query yields no row, and closes the
 * statement in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackPlaylistPositionDao_Impl.observeTotalCount(
	_connection: SQLiteConnection,
	sql: String,
	tagSource: SourceTypeEntity,
	sourceId: Long,
	tagIdAtSource: String
): Int {
	val _stmt: SQLiteStatement = _connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		val _tmp: String = __converters.fromSourceEnumToString(tagSource)
		_stmt.bindText(_argIndex, _tmp)
		_argIndex = 2
		_stmt.bindLong(_argIndex, sourceId)
		_argIndex = 3
		_stmt.bindText(_argIndex, tagIdAtSource)
		val _result: Int
		if (_stmt.step()) {
			_result = _stmt.getLong(0).toInt()
		} else {
			_result = 0
		}
		return _result
	} finally {
		_stmt.close()
	}
}

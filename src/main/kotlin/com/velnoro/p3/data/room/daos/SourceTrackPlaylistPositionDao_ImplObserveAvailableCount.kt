/*
 * Runs a count query with five placeholders and returns the first column of the first row as an
 * Int, or 0 when no row comes back; the statement is closed in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackPlaylistPositionDao_Impl.observeAvailableCount(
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
		_argIndex = 4
		// The source type and source id are bound again at 4 and 5, so the SQL must use that pair
		// twice, in this order.
		val _tmp_1: String = __converters.fromSourceEnumToString(tagSource)
		_stmt.bindText(_argIndex, _tmp_1)
		_argIndex = 5
		_stmt.bindLong(_argIndex, sourceId)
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

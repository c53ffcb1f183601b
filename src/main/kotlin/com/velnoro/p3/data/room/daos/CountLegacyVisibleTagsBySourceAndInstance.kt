/*
 * Runs a count query bound to a source type and source id, returning the first row's first column
 * as an Int, or 0 when no row comes back.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

private suspend fun TagDao_Impl.countLegacyVisibleTagsBySourceAndInstance(_connection: SQLiteConnection, _sql: String, source: SourceTypeEntity, sourceId: Long): Int {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex: Int = 1
		_stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
		_argIndex = 2
		_stmt.bindLong(_argIndex, sourceId)
		val _result: Int
		if (_stmt.step()) {
			_result = _stmt.getLong(0).toInt()
		} else {
			_result = 0
		}
		return _result
	} finally {
		// Closing in finally frees the statement even if binding or stepping throws.
		_stmt.close()
	}
}

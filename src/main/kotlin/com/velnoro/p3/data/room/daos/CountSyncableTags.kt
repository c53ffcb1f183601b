/*
 * Runs a parameterless count query and returns its first column as a Long, falling back to 0L when
 * the statement yields no row.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

private suspend fun countSyncableTags(_connection: SQLiteConnection, _sql: String): Long {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		val _result: Long
		if (_stmt.step()) {
			_result = _stmt.getLong(0)
		} else {
			_result = 0L
		}
		return _result
	} finally {
		_stmt.close()
	}
}

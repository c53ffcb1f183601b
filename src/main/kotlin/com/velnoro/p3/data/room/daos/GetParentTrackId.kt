/*
 * Reads the first column of the query's first row for the given sourceTrackId as a nullable long;
 * any further rows are ignored.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getParentTrackId(
	connection: SQLiteConnection,
	sql: String,
	sourceTrackId: Long,
): Long? {
	val _stmt: SQLiteStatement = connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		_stmt.bindLong(_argIndex, sourceTrackId)
		val _result: Long?
		if (_stmt.step()) {
			val _tmp: Long?
			if (_stmt.isNull(0)) {
				_tmp = null
			} else {
				_tmp = _stmt.getLong(0)
			}
			_result = _tmp
		} else {
			// Both no matching row and a NULL column yield null.
			_result = null
		}
		return _result
	} finally {
		_stmt.close()
	}
}

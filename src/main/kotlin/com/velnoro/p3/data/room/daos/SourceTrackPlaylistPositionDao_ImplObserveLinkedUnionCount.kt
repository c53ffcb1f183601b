/*
 * Binds one link group id and returns the first column of the first row as an Int, or 0 when no
 * row comes back, then closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun observeLinkedUnionCount(
	_connection: SQLiteConnection,
	sql: String,
	linkGroupId: Long
): Int {
	val _stmt: SQLiteStatement = _connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		_stmt.bindLong(_argIndex, linkGroupId)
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

/*
 * Runs the given query with sourceId bound to its first placeholder and returns the first column
 * of each row as text, in row order.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getIdsAtSourceBySourceId(
	connection: SQLiteConnection,
	sql: String,
	sourceId: Long,
): List<String> {
	val _stmt: SQLiteStatement = connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		_stmt.bindLong(_argIndex, sourceId)
		val _result: MutableList<String> = mutableListOf()
		while (_stmt.step()) {
			val _item: String
			_item = _stmt.getText(0)
			_result.add(_item)
		}
		return _result
	} finally {
		// Closes the statement on every exit path, including exceptions.
		_stmt.close()
	}
}

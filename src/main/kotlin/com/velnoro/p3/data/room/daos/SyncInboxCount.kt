/*
 * Runs the caller's query and returns the first row's first column, narrowed from Long to Int. If
 * the query yields no row, it returns 0 instead of failing.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
private suspend fun `countSyncInbox_SyncInboxDao_Impl`(
	__connection: SQLiteConnection,
	sql: String,
): Int {
	val _stmt: SQLiteStatement = __connection.prepare(sql)
	try {
		val _result: Int
		if (_stmt.step()) {
			val _tmp: Long
			_tmp = _stmt.getLong(0)
			_result = _tmp.toInt()
		} else {
			_result = 0
		}
		return _result
	} finally {
		_stmt.close()
	}
}

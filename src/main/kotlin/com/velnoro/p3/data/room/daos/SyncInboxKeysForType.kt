/*
 * Binds one entity type to placeholder 1 and returns column 0 of every row as text, in query
 * order. If no row matches, it returns an empty list.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
private suspend fun `keysForTypeSyncInbox_SyncInboxDao_Impl`(
	__connection: SQLiteConnection,
	sql: String,
	entityType: String,
): List<String> {
	val _stmt: SQLiteStatement = __connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		_stmt.bindText(_argIndex, entityType)
		val _result: MutableList<String> = mutableListOf()
		while (_stmt.step()) {
			val _item: String
			_item = _stmt.getText(0)
			_result.add(_item)
		}
		return _result
	} finally {
		_stmt.close()
	}
}

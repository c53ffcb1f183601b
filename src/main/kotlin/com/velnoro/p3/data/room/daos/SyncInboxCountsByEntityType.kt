/*
 * Turns each row of the caller's query into a SyncInboxTypeCount and returns them in the order the
 * query yields them. If the query yields no rows, the result is an empty list.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
private suspend fun `countsByEntityTypeSyncInbox_SyncInboxDao_Impl`(
	__connection: SQLiteConnection,
	sql: String,
): List<SyncInboxTypeCount> {
	val _stmt: SQLiteStatement = __connection.prepare(sql)
	try {
		// Columns are read by position, not by name, so the query must select the entity type
		// first and the count second.
		val _columnIndexOfEntityType: Int = 0
		val _columnIndexOfCnt: Int = 1
		val _result: MutableList<SyncInboxTypeCount> = mutableListOf()
		while (_stmt.step()) {
			val _item: SyncInboxTypeCount
			val _tmpEntityType: String
			_tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
			val _tmpCnt: Long
			_tmpCnt = _stmt.getLong(_columnIndexOfCnt)
			_item = SyncInboxTypeCount(_tmpEntityType,_tmpCnt)
			_result.add(_item)
		}
		return _result
	} finally {
		_stmt.close()
	}
}

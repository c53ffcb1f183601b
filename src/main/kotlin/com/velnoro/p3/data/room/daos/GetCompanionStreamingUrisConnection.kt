/*
 * Binds each companion source type, as converter text, to the query's placeholders in list order
 * and collects the first column of every row as a string. The SQL must have exactly as many
 * placeholders as the list has entries, and the statement closes in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal fun SourceTrackDao_Impl.getCompanionStreamingUrisConnection(
	_connection: SQLiteConnection,
	sql: String,
	companionTypes: List<SourceTypeEntity>
): List<String> {
	val _stmt: SQLiteStatement = _connection.prepare(sql)
	try {
		// One bind parameter per companion type, starting at index 1
		var _argIndex: Int = 1
		for (_item: SourceTypeEntity in companionTypes) {
			val _tmp: String = __converters.fromSourceEnumToString(_item)
			_stmt.bindText(_argIndex, _tmp)
			_argIndex++
		}
		val _result: MutableList<String> = mutableListOf()
		while (_stmt.step()) {
			val _item_1: String
			// Only column 0 is read, and it is read without an isNull check.
			_item_1 = _stmt.getText(0)
			_result.add(_item_1)
		}
		return _result
	} finally {
		_stmt.close()
	}
}

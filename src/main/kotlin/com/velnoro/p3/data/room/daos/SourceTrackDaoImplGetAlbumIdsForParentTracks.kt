/*
 * Runs the prepared query with each parent track id bound to consecutive 1-based parameters,
 * collects column 0 of every result row as a Long and closes the statement afterwards.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getAlbumIdsForParentTracks(
	_connection: SQLiteConnection,
	sql: String,
	parentTrackIds: List<Long>
): List<Long> {
	val _stmt: SQLiteStatement = _connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		for (_item: Long in parentTrackIds) {
			_stmt.bindLong(_argIndex, _item)
			_argIndex++
		}
		val _result: MutableList<Long> = mutableListOf()
		while (_stmt.step()) {
			val _item_1: Long
			_item_1 = _stmt.getLong(0)
			_result.add(_item_1)
		}
		return _result
	} finally {
		_stmt.close()
	}
}

/*
 * Runs a query whose placeholders are filled with sourceTrackIds in list order, then maps each row
 * into a LocalObservationSubjectRow built from a long id in column 0 and a nullable text value in
 * column 1, closing the statement afterwards.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.LocalObservationSubjectRow

internal suspend fun getLocalObservationSubjectRows(
	connection: SQLiteConnection,
	sql: String, sourceTrackIds: List<Long>,
): List<LocalObservationSubjectRow> {
	val _stmt: SQLiteStatement = connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		// Each list entry takes the next placeholder, starting at 1; for example, ids [7, 9] bind
		// 7 to placeholder 1 and 9 to placeholder 2.
		for (_item: Long in sourceTrackIds) {
			_stmt.bindLong(_argIndex, _item)
			_argIndex++
		}
		val _columnIndexOfId: Int = 0
		val _columnIndexOfLocalObservationSubjectId: Int = 1
		val _result: MutableList<LocalObservationSubjectRow> = mutableListOf()
		while (_stmt.step()) {
			val _item_1: LocalObservationSubjectRow
			val _tmpId: Long
			_tmpId = _stmt.getLong(_columnIndexOfId)
			val _tmpLocalObservationSubjectId: String?
			if (_stmt.isNull(_columnIndexOfLocalObservationSubjectId)) {
				_tmpLocalObservationSubjectId = null
			} else {
				_tmpLocalObservationSubjectId = _stmt.getText(_columnIndexOfLocalObservationSubjectId)
			}
			_item_1 = LocalObservationSubjectRow(_tmpId,_tmpLocalObservationSubjectId)
			_result.add(_item_1)
		}
		return _result
	} finally {
		_stmt.close()
	}
}

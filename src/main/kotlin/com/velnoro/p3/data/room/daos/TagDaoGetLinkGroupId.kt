/*
 * Looks up a single nullable Long for one tag, identified by source, source id and id at source.
 * It binds those three values to a caller-supplied query and reads column 0 of the first row only.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun getLinkGroupId(
	_connection: SQLiteConnection,
	_sql: String,
	dao: TagDao_Impl,
	source: SourceTypeEntity,
	sourceId: Long,
	idAtSource: String
): Long? {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex: Int = 1
		val _tmp: String =
			dao.__converters.fromSourceEnumToString(source)
		_stmt.bindText(_argIndex, _tmp)
		_argIndex = 2
		_stmt.bindLong(_argIndex, sourceId)
		_argIndex = 3
		_stmt.bindText(_argIndex, idAtSource)
		// No row at all and a row whose column 0 is NULL both return null, so a caller cannot tell
		// these two cases apart.
		val _result: Long?
		if (_stmt.step()) {
			val _tmp_1: Long?
			if (_stmt.isNull(0)) {
				_tmp_1 = null
			} else {
				_tmp_1 = _stmt.getLong(0)
			}
			_result = _tmp_1
		} else {
			_result = null
		}
		return _result
	} finally {
		_stmt.close()
	}
}

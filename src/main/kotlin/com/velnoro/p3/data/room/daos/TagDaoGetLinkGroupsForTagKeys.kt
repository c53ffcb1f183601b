/*
 * Binds a list of key strings to a caller-supplied query and maps every result row to a
 * TagLinkGroupLookupRow, which holds the source, source id, id at source and a nullable link group
 * id. The statement is closed in a finally block on every exit path.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun getLinkGroupsForTagKeys(
	_connection: SQLiteConnection,
	_sql: String,
	tagKeys: List<String>,
	dao: TagDao_Impl
): List<TagLinkGroupLookupRow> {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex: Int = 1
		// Keys fill placeholders 1 to n in list order, and an empty list binds nothing.
		for (_item: String in tagKeys) {
			_stmt.bindText(_argIndex, _item)
			_argIndex++
		}
		// Columns are read by their position in the query's result
		val _columnIndexOfTagSource: Int = 0
		// Because these positions are fixed, the query's select list must give the source, source
		// id, id at source and link group id at positions 0 to 3 in that order.
		val _columnIndexOfSourceId: Int = 1
		val _columnIndexOfTagIdAtSource: Int = 2
		val _columnIndexOfLinkGroupId: Int = 3
		val _result: MutableList<TagLinkGroupLookupRow> = mutableListOf()
		while (_stmt.step()) {
			val _item_1: TagLinkGroupLookupRow
			val _tmpTagSource: SourceTypeEntity
			val _tmp: String
			_tmp = _stmt.getText(_columnIndexOfTagSource)
			_tmpTagSource = dao.__converters.fromStringToSourceEnum(_tmp)
			val _tmpSourceId: Long
			_tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
			val _tmpTagIdAtSource: String
			_tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
			val _tmpLinkGroupId: Long?
			if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
				_tmpLinkGroupId = null
			} else {
				_tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
			}
			_item_1 =
				TagLinkGroupLookupRow(_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpLinkGroupId)
			_result.add(_item_1)
		}
		return _result
	} finally {
		_stmt.close()
	}
}

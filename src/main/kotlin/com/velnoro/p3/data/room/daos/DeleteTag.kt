/*
 * Deletes rows matched by source type, source id and the id at that source, and reports how many
 * rows the delete removed.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

private suspend fun TagDao_Impl.deleteTag(_connection: SQLiteConnection, _sql: String,
		source: SourceTypeEntity, sourceId: Long, idAtSource: String): Int {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex: Int = 1
		_stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
		_argIndex = 2
		_stmt.bindLong(_argIndex, sourceId)
		_argIndex = 3
		_stmt.bindText(_argIndex, idAtSource)
		_stmt.step()
		// Read right after the single step that runs the whole delete, the connection's
		// changed-row count reflects this statement.
		return getTotalChangedRows(_connection).toInt()
	} finally {
		_stmt.close()
	}
}

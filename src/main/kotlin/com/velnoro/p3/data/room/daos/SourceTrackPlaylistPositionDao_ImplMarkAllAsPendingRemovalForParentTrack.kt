/*
 * Executes the given SQL once with four bound parameters and returns nothing; the statement is
 * closed in the finally block whether binding or stepping succeeds or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackPlaylistPositionDao_Impl.markAllAsPendingRemovalForParentTrack(
	_connection: SQLiteConnection,
	sql: String,
	tagSource: SourceTypeEntity,
	sourceId: Long,
	tagIdAtSource: String,
	parentTrackId: Long
) {
	val _stmt: SQLiteStatement = _connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		// Placeholder 1 takes the source type as converted text, and placeholders 2 to 4 follow
		// the parameter order.
		val _tmp: String = __converters.fromSourceEnumToString(tagSource)
		_stmt.bindText(_argIndex, _tmp)
		_argIndex = 2
		_stmt.bindLong(_argIndex, sourceId)
		_argIndex = 3
		_stmt.bindText(_argIndex, tagIdAtSource)
		_argIndex = 4
		_stmt.bindLong(_argIndex, parentTrackId)
		_stmt.step()
	} finally {
		_stmt.close()
	}
}

/*
 * Runs the given SQL once with four bound parameters (cover image id, source type, source id and
 * id at source), then closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackDao_Impl.updateTrackCoverImageId(
	_connection: SQLiteConnection,
	_sql: String,
	coverImageId: Long?,
	sourceType: SourceTypeEntity,
	sourceId: Long,
	idAtSource: String
) {
	val _stmt: SQLiteStatement = _connection.prepare(_sql)
	try {
		var _argIndex: Int = 1
		// A null cover id is bound as SQL NULL.
		if (coverImageId == null) {
			_stmt.bindNull(_argIndex)
		} else {
			_stmt.bindLong(_argIndex, coverImageId)
		}
		_argIndex = 2
		// The enum is bound as text through the converter.
		_stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
		_argIndex = 3
		_stmt.bindLong(_argIndex, sourceId)
		_argIndex = 4
		_stmt.bindText(_argIndex, idAtSource)
		_stmt.step()
	} finally {
		_stmt.close()
	}
}

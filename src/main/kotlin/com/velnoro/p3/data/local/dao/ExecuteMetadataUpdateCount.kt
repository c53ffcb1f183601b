/*
 * Binds seven values to [sql], steps it once and reports how many rows it changed. Entity type and
 * source become text through the DAO's converters. The nullable source id fills both parameters 5
 * and 6, and the value comes last.
 */
package com.velnoro.p3.data.local.dao

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Runs [sql] with seven parameters bound and returns the number of changed rows.
 */
class ExecuteMetadataUpdateCount(
	private val sql: String,
	private val entityId: String,
	private val dao: EntityMetadataDao_Impl,
	private val entityType: MetadataEntityType,
	private val metaKey: String,
	private val source: SourceTypeEntity,
	private val sourceId: Long?,
	private val metaValue: String,
) {
	suspend fun invokeOnConnection(connection: SQLiteConnection): Int {
		val _stmt = connection.prepare(sql)
		try {
			var _argIndex = 1
			_stmt.bindText(_argIndex, entityId)
			_argIndex = 2
			_stmt.bindText(_argIndex, dao.__converters.fromMetadataEntityTypeToString(entityType))
			_argIndex = 3
			_stmt.bindText(_argIndex, metaKey)
			_argIndex = 4
			_stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(source))
			_argIndex = 5
			// A null source id is bound as SQL NULL rather than a number, so the statement sees
			// NULL in both places.
			if (sourceId == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindLong(_argIndex, sourceId)
			}
			_argIndex = 6
			if (sourceId == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindLong(_argIndex, sourceId)
			}
			_argIndex = 7
			_stmt.bindText(_argIndex, metaValue)
			_stmt.step()
			// The count is read from the connection right after the single step and narrowed from
			// Long to Int.
			return getTotalChangedRows(connection).toInt()
		} finally {
			_stmt.close()
		}
	}
}

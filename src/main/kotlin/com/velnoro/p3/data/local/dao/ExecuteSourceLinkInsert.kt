/*
 * Prepares [sql] and binds entity id, entity type and source as text to parameters 1 to 3,
 * converting the enums through the DAO's converters. It then steps once and closes the statement
 * in finally.
 */
package com.velnoro.p3.data.local.dao

import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Runs [sql] with entity id, entity type and source bound; the source id is bound to two parameters.
 */
class ExecuteSourceLinkInsert(
	private val sql: String,
	private val entityId: String,
	private val dao: EntityMetadataDao_Impl,
	private val entityType: MetadataEntityType,
	private val source: SourceTypeEntity,
	private val sourceId: Long?,
) {
	suspend fun invokeOnConnection(connection: SQLiteConnection) {
		val _stmt = connection.prepare(sql)
		try {
			var _argIndex = 1
			_stmt.bindText(_argIndex, entityId)
			_argIndex = 2
			_stmt.bindText(_argIndex, dao.__converters.fromMetadataEntityTypeToString(entityType))
			_argIndex = 3
			_stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(source))
			// The source id fills parameters 4 and 5 with the same value, and when null both
			// become SQL NULL, so [sql] must expect it twice in this order.
			_argIndex = 4
			if (sourceId == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindLong(_argIndex, sourceId)
			}
			_argIndex = 5
			if (sourceId == null) {
				_stmt.bindNull(_argIndex)
			} else {
				_stmt.bindLong(_argIndex, sourceId)
			}
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}
}

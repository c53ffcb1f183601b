/*
 * Prepares [sql] on the given connection and binds the entity id to parameter 1. It binds the
 * entity type to parameter 2, after the DAO's converters turn it into text. It then steps once and
 * closes the statement even if a bind throws.
 */
package com.velnoro.p3.data.local.dao

import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.local.model.MetadataEntityType

/**
 * Runs [sql] with the entity id and entity type bound.
 */
class ExecuteKeyTypeUpdate(
	private val sql: String,
	private val entityId: String,
	private val dao: EntityMetadataDao_Impl,
	private val entityType: MetadataEntityType,
) {
	suspend fun invokeOnConnection(connection: SQLiteConnection) {
		val _stmt = connection.prepare(sql)
		try {
			var _argIndex = 1
			_stmt.bindText(_argIndex, entityId)
			_argIndex = 2
			_stmt.bindText(_argIndex, dao.__converters.fromMetadataEntityTypeToString(entityType))
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}
}

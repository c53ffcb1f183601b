/*
 * Binds entity id, entity type, key, source and a timestamp to parameters 1 to 5 of [sql] and
 * steps once. The type and source enums become text through the DAO's converters.
 */
package com.velnoro.p3.data.local.dao

import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Runs [sql] with entity id, entity type, key, source and timestamp bound.
 */
class ExecuteSourceTimestampInsert(
	private val sql: String,
	private val entityId: String,
	private val dao: EntityMetadataDao_Impl,
	private val entityType: MetadataEntityType,
	private val key: String,
	private val source: SourceTypeEntity,
	private val timestamp: Long,
) {
	suspend fun invokeOnConnection(connection: SQLiteConnection) {
		val _stmt = connection.prepare(sql)
		try {
			var _argIndex = 1
			_stmt.bindText(_argIndex, entityId)
			_argIndex = 2
			_stmt.bindText(_argIndex, dao.__converters.fromMetadataEntityTypeToString(entityType))
			_argIndex = 3
			_stmt.bindText(_argIndex, key)
			_argIndex = 4
			_stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(source))
			_argIndex = 5
			// The timestamp is bound as a plain integer with no conversion, so its unit is
			// whatever the caller passes.
			_stmt.bindLong(_argIndex, timestamp)
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}
}

/*
 * Binds the entity, its type, the source and the source id to the first five parameters of [sql],
 * then each id of [sourceIds] to one more parameter, and steps once. The statement must hold
 * exactly 5 plus the number of ids placeholders, or binding fails or leaves some unset.
 */
package com.velnoro.p3.data.local.dao

import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Like [ExecuteSourceLinkInsert], with the ids in [sourceIds] bound from parameter 6 on.
 */
class ExecuteSourceLinkBulkInsert(
	private val sql: String,
	private val entityId: String,
	private val dao: EntityMetadataDao_Impl,
	private val entityType: MetadataEntityType,
	private val source: SourceTypeEntity,
	private val sourceId: Long?,
	private val sourceIds: Collection<String>,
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
			_argIndex = 6
			// Ids go in the collection's iteration order: with three ids they take parameters 6, 7
			// and 8, and an empty collection binds nothing past 5.
			for (_item: String in sourceIds) {
				_stmt.bindText(_argIndex, _item)
				_argIndex++
			}
			_stmt.step()
		} finally {
			_stmt.close()
		}
	}
}

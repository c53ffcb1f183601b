/*
 * Reads all metadata rows of one entity type that [sql] selects using a list of ids. The type goes
 * to parameter 1 and the ids follow it. Rows are then mapped one by one into [EntityMetadata],
 * converting the type and source text back into enums.
 */
package com.velnoro.p3.data.local.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Reads all metadata rows for the entity type, with the ids in [ids] bound from parameter 2 on.
 */
class QueryMetadataListByTypeAndIds(
	private val sql: String,
	private val dao: EntityMetadataDao_Impl,
	private val entityType: MetadataEntityType,
	private val ids: List<String>,
) {
	suspend fun invokeOnConnection(connection: SQLiteConnection): List<EntityMetadata> {
		val _stmt = connection.prepare(sql)
		try {
			var _argIndex = 1
			_stmt.bindText(_argIndex, dao.__converters.fromMetadataEntityTypeToString(entityType))
			// Each id takes the next parameter in list order: ids "a", "b", "c" land in 2, 3 and
			// 4, so [sql] must hold exactly one plus the list size placeholders. Duplicate ids are
			// each bound to their own parameter.
			_argIndex = 2
			for (_item: String in ids) {
				_stmt.bindText(_argIndex, _item)
				_argIndex++
			}
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
			val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
			val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
			val _columnIndexOfMetaKey: Int = getColumnIndexOrThrow(_stmt, "meta_key")
			val _columnIndexOfMetaValue: Int = getColumnIndexOrThrow(_stmt, "meta_value")
			val _result: MutableList<EntityMetadata> = mutableListOf()
			// Rows are appended in the order the statement returns them, and no rows gives an
			// empty list.
			while (_stmt.step()) {
				val _item_1: EntityMetadata
				val _tmpId: Long
				_tmpId = _stmt.getLong(_columnIndexOfId)
				val _tmpEntityId: String
				_tmpEntityId = _stmt.getText(_columnIndexOfEntityId)
				val _tmpEntityType: MetadataEntityType
				val _tmp: String
				_tmp = _stmt.getText(_columnIndexOfEntityType)
				_tmpEntityType = dao.__converters.fromStringToMetadataEntityType(_tmp)
				val _tmpSource: SourceTypeEntity
				val _tmp_1: String
				_tmp_1 = _stmt.getText(_columnIndexOfSource)
				_tmpSource = dao.__converters.fromStringToSourceEnum(_tmp_1)
				// A NULL source id stays null instead of reading as 0.
				val _tmpSourceId: Long?
				if (_stmt.isNull(_columnIndexOfSourceId)) {
					_tmpSourceId = null
				} else {
					_tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
				}
				val _tmpMetaKey: String
				_tmpMetaKey = _stmt.getText(_columnIndexOfMetaKey)
				val _tmpMetaValue: String
				_tmpMetaValue = _stmt.getText(_columnIndexOfMetaValue)
				// Each item keeps the entity id from its own row, which is how results for the
				// different ids in [ids] are told apart.
				_item_1 = EntityMetadata(_tmpId,_tmpEntityId,_tmpEntityType,_tmpSource,_tmpSourceId,_tmpMetaKey,_tmpMetaValue)
				_result.add(_item_1)
			}
			return _result
		} finally {
			_stmt.close()
		}
	}
}

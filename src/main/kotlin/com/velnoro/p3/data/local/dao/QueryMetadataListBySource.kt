/*
 * Reads every metadata row that [sql] returns for an entity, its type, a source and a source id,
 * mapping each row to an [EntityMetadata]. Parameters are bound first, column positions are
 * resolved once, and then the loop steps through rows until none remain. The statement is closed
 * in finally, including when a converter or column lookup throws.
 */
package com.velnoro.p3.data.local.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Reads all metadata rows matching entity id, entity type, source and source id.
 */
class QueryMetadataListBySource(
	private val sql: String,
	private val entityId: String,
	private val dao: EntityMetadataDao_Impl,
	private val entityType: MetadataEntityType,
	private val source: SourceTypeEntity,
	private val sourceId: Long?,
) {
	suspend fun invokeOnConnection(connection: SQLiteConnection): List<EntityMetadata> {
		val _stmt = connection.prepare(sql)
		try {
			var _argIndex = 1
			_stmt.bindText(_argIndex, entityId)
			_argIndex = 2
			_stmt.bindText(_argIndex, dao.__converters.fromMetadataEntityTypeToString(entityType))
			_argIndex = 3
			_stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(source))
			// Parameters 4 and 5 both receive the source id, and a null id becomes SQL NULL in
			// each.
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
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
			val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
			val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
			val _columnIndexOfMetaKey: Int = getColumnIndexOrThrow(_stmt, "meta_key")
			val _columnIndexOfMetaValue: Int = getColumnIndexOrThrow(_stmt, "meta_value")
			// With no matching rows the loop never runs and an empty list is returned, never null.
			val _result: MutableList<EntityMetadata> = mutableListOf()
			while (_stmt.step()) {
				val _item: EntityMetadata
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
				// Arguments follow the column order id, entity id, type, source, source id, key,
				// value; swapping two String or two Long columns would still compile.
				_item = EntityMetadata(_tmpId,_tmpEntityId,_tmpEntityType,_tmpSource,_tmpSourceId,_tmpMetaKey,_tmpMetaValue)
				_result.add(_item)
			}
			return _result
		} finally {
			_stmt.close()
		}
	}
}

/*
 * Looks up at most one metadata row. It binds entity id, source name and key to [sql], steps once
 * and, if a row came back, builds an [EntityMetadata] from its seven columns. Text columns for
 * entity type and source go back into enums through the DAO's converters. The statement is closed
 * on both the found and not-found paths.
 */
package com.velnoro.p3.data.local.dao

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Reads the first metadata row matching three text parameters, or null if there is none.
 */
class QueryMetadataBySourceKey(
	private val sql: String,
	private val entityId: String,
	private val sourceName: String,
	private val metaKey: String,
	private val dao: EntityMetadataDao_Impl,
) {
	suspend fun invokeOnConnection(connection: SQLiteConnection): EntityMetadata? {
		val _stmt = connection.prepare(sql)
		try {
			var _argIndex = 1
			_stmt.bindText(_argIndex, entityId)
			_argIndex = 2
			// The source name is bound as given, not run through the converters, so it must
			// already match the text stored in the source column.
			_stmt.bindText(_argIndex, sourceName)
			_argIndex = 3
			_stmt.bindText(_argIndex, metaKey)
			// Column positions are looked up by name before stepping, so a result missing any of
			// these seven columns throws before any row is read.
			val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
			val _columnIndexOfEntityId: Int = getColumnIndexOrThrow(_stmt, "entity_id")
			val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
			val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
			val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
			val _columnIndexOfMetaKey: Int = getColumnIndexOrThrow(_stmt, "meta_key")
			val _columnIndexOfMetaValue: Int = getColumnIndexOrThrow(_stmt, "meta_value")
			val _result: EntityMetadata?
			if (_stmt.step()) {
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
				_result = EntityMetadata(_tmpId,_tmpEntityId,_tmpEntityType,_tmpSource,_tmpSourceId,_tmpMetaKey,_tmpMetaValue)
			} else {
				_result = null
			}
			return _result
		} finally {
			_stmt.close()
		}
	}
}

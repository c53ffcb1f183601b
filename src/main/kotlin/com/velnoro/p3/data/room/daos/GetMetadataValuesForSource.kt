/*
 * Runs a metadata query for one source, binding the entity type, a variable-length list of meta
 * keys, the source type and the source id in that fixed placeholder order. Each row is mapped to a
 * SourceTrackMetadataRow of key, value and value title. Enum arguments are turned into text
 * through the DAO's __converters before binding.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackDao_Impl.getMetadataValuesForSource(
	connection: SQLiteConnection,
	sql: String,
	metaKeys: Collection<String>,
	_inputSize: Int,
	entityType: MetadataEntityType,
	sourceType: SourceTypeEntity,
	sourceId: Long,
): List<SourceTrackMetadataRow> {
	val _stmt: SQLiteStatement = connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		_stmt.bindText(_argIndex, __converters.fromMetadataEntityTypeToString(entityType))
		_argIndex = 2
		for (_item: String in metaKeys) {
			_stmt.bindText(_argIndex, _item)
			_argIndex++
		}
		// The later positions come from _inputSize, not from the loop counter, so _inputSize must
		// equal metaKeys.size; for example, two keys fill placeholders 2 and 3, the source type
		// goes to 4 and sourceId to 5.
		_argIndex = 2 + _inputSize
		_stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
		_argIndex = 3 + _inputSize
		_stmt.bindLong(_argIndex, sourceId)
		val _columnIndexOfMetaKey: Int = 0
		val _columnIndexOfMetaValue: Int = 1
		val _columnIndexOfMetaValueTitle: Int = 2
		val _result: MutableList<SourceTrackMetadataRow> = mutableListOf()
		while (_stmt.step()) {
			val _item_1: SourceTrackMetadataRow
			val _tmpMetaKey: String
			_tmpMetaKey = _stmt.getText(_columnIndexOfMetaKey)
			val _tmpMetaValue: String?
			if (_stmt.isNull(_columnIndexOfMetaValue)) {
				_tmpMetaValue = null
			} else {
				_tmpMetaValue = _stmt.getText(_columnIndexOfMetaValue)
			}
			val _tmpMetaValueTitle: String?
			if (_stmt.isNull(_columnIndexOfMetaValueTitle)) {
				_tmpMetaValueTitle = null
			} else {
				_tmpMetaValueTitle = _stmt.getText(_columnIndexOfMetaValueTitle)
			}
			_item_1 = SourceTrackMetadataRow(_tmpMetaKey,_tmpMetaValue,_tmpMetaValueTitle)
			_result.add(_item_1)
		}
		return _result
	} finally {
		_stmt.close()
	}
}

/*
 * Reads every row of a playlist-entry query for one tag at one source into a list of
 * PlaylistEntryRow. The three parameters are bound first. Each stepped row is then decoded by
 * fixed column positions 0 to 12: the source-type text is passed through the converters, and the
 * status text through __CrossRefStatus_stringToEnum. An empty result gives an empty list, and the
 * statement is closed in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity

import kotlin.time.Instant

internal suspend fun SourceTrackPlaylistPositionDao_Impl.observePlaylistEntriesWithTrack(
	_connection: SQLiteConnection,
	sql: String,
	tagSource: SourceTypeEntity,
	sourceId: Long,
	tagIdAtSource: String
): List<PlaylistEntryRow> {
	val _stmt: SQLiteStatement = _connection.prepare(sql)
	try {
		var _argIndex: Int = 1
		val _tmp: String = __converters.fromSourceEnumToString(tagSource)
		_stmt.bindText(_argIndex, _tmp)
		_argIndex = 2
		_stmt.bindLong(_argIndex, sourceId)
		_argIndex = 3
		_stmt.bindText(_argIndex, tagIdAtSource)
		// Column indexes are fixed rather than looked up by name, so the SQL's select list must
		// keep exactly this order.
		val _columnIndexOfTrackPositionId: Int = 0
		val _columnIndexOfSourceTrackId: Int = 1
		val _columnIndexOfSourceType: Int = 2
		val _columnIndexOfSourceId: Int = 3
		val _columnIndexOfSourceTrackIdAtSource: Int = 4
		val _columnIndexOfTrackId: Int = 5
		val _columnIndexOfNormalizedPosition: Int = 6
		val _columnIndexOfDateAdded: Int = 7
		val _columnIndexOfAddedAt: Int = 8
		val _columnIndexOfArtistSourceType: Int = 9
		val _columnIndexOfArtistSourceId: Int = 10
		val _columnIndexOfTitle: Int = 11
		val _columnIndexOfStatus: Int = 12
		val _result: MutableList<PlaylistEntryRow> = mutableListOf<PlaylistEntryRow>()
		while (_stmt.step()) {
			val _item: PlaylistEntryRow
			val _tmpTrackPositionId: Long
			_tmpTrackPositionId = _stmt.getLong(_columnIndexOfTrackPositionId)
			val _tmpSourceTrackId: Long
			_tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
			val _tmpSourceType: SourceTypeEntity
			val _tmp_1: String
			_tmp_1 = _stmt.getText(_columnIndexOfSourceType)
			_tmpSourceType = __converters.fromStringToSourceEnum(_tmp_1)
			val _tmpSourceId: Long
			_tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
			val _tmpSourceTrackIdAtSource: String
			_tmpSourceTrackIdAtSource = _stmt.getText(_columnIndexOfSourceTrackIdAtSource)
			// Only the track id and added-at columns are checked for null; every other column is
			// read as a non-null value.
			val _tmpTrackId: String?
			if (_stmt.isNull(_columnIndexOfTrackId)) {
				_tmpTrackId = null
			} else {
				_tmpTrackId = _stmt.getText(_columnIndexOfTrackId)
			}
			val _tmpNormalizedPosition: Int
			// Position and date-added are read as Long and narrowed to Int with toInt.
			_tmpNormalizedPosition = _stmt.getLong(_columnIndexOfNormalizedPosition).toInt()
			val _tmpDateAdded: Int
			_tmpDateAdded = _stmt.getLong(_columnIndexOfDateAdded).toInt()
			val _tmp_2: Long?
			if (_stmt.isNull(_columnIndexOfAddedAt)) {
				_tmp_2 = null
			} else {
				_tmp_2 = _stmt.getLong(_columnIndexOfAddedAt)
			}
			// The nullable Long, null included, is handed to the converter to produce the
			// Instant?.
			val _tmpAddedAt: Instant? = __converters.fromLongToInstant(_tmp_2)
			val _tmpArtistSourceType: SourceTypeEntity
			val _tmp_4: String
			_tmp_4 = _stmt.getText(_columnIndexOfArtistSourceType)
			_tmpArtistSourceType = __converters.fromStringToSourceEnum(_tmp_4)
			val _tmpArtistSourceId: Long
			_tmpArtistSourceId = _stmt.getLong(_columnIndexOfArtistSourceId)
			val _tmpTitle: String
			_tmpTitle = _stmt.getText(_columnIndexOfTitle)
			val _tmpStatus: CrossRefStatus
			val _tmp_5: String
			_tmp_5 = _stmt.getText(_columnIndexOfStatus)
			_tmpStatus = __CrossRefStatus_stringToEnum(_tmp_5)
			// The constructor arguments are not in column order: addedAt follows the position, and
			// dateAdded comes after the title. Any change here must match PlaylistEntryRow's
			// parameter order.
			_item = PlaylistEntryRow(_tmpTrackPositionId, _tmpSourceTrackId,
					_tmpSourceType, _tmpSourceId, _tmpSourceTrackIdAtSource, _tmpTrackId,
					_tmpNormalizedPosition, _tmpAddedAt, _tmpArtistSourceType,
					_tmpArtistSourceId, _tmpTitle, _tmpDateAdded, _tmpStatus)
			_result.add(_item)
		}
		return _result
	} finally {
		_stmt.close()
	}
}

/*
 * Narrows a caller-supplied list of parent track ids to those that also have a source_tracks row
 * with the given source type, source id and album id. appendPlaceholders writes one placeholder
 * per input id into the IN clause. The fixed parameters are therefore numbered after all the list
 * entries, and the SQL text changes with the list size.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.appendPlaceholders
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

private fun SourceTrackDao_Impl.getParentTrackIdsForSourceAlbum(
  _connection: SQLiteConnection,
  parentTrackIds: List<Long>,
  sourceType: SourceTypeEntity,
  sourceId: Long,
  albumId: Long,
): List<Long> {
  val _stringBuilder: StringBuilder = StringBuilder()
  _stringBuilder.append("SELECT DISTINCT parent_track_id FROM source_tracks WHERE parent_track_id IN (")
  val _inputSize: Int = parentTrackIds.size
  appendPlaceholders(_stringBuilder, _inputSize)
  _stringBuilder.append(") AND source_type = ? AND source_id = ? AND album_id = ?")
  val _sql: String = _stringBuilder.toString()
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  return try {
    var _argIndex: Int = 1
    for (_item: Long in parentTrackIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // With three input ids, the ids fill slots 1 to 3, and source type, source id and album id
    // take slots 4, 5 and 6.
    _argIndex = 1 + _inputSize
    _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
    _argIndex = 2 + _inputSize
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3 + _inputSize
    _stmt.bindLong(_argIndex, albumId)
    buildList {
      while (_stmt.step()) {
        val _resultId: Long
        _resultId = _stmt.getLong(0)
        add(_resultId)
      }
    }
  } finally {
    _stmt.close()
  }
}

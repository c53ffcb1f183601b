/*
 * Looks up one nullable position for the tag identified by tag source, source id and tag id. It
 * also passes an anchor position and an excluded occurrence, given by a track id and a position.
 * The six arguments fill parameters 1 to 6 in that order.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal suspend fun SourceTrackPlaylistPositionDao_Impl.positionBeforeExcluding(
  _connection: SQLiteConnection,
  _sql: String,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
  anchorPosition: Int,
  excludeSourceTrackId: Long,
  excludePosition: Int,
): Int? {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex = 1
    _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, tagIdAtSource)
    _argIndex = 4
    _stmt.bindLong(_argIndex, anchorPosition.toLong())
    _argIndex = 5
    _stmt.bindLong(_argIndex, excludeSourceTrackId)
    _argIndex = 6
    _stmt.bindLong(_argIndex, excludePosition.toLong())
    val _result: Int?
    if (_stmt.step()) {
      val _tmp: Int?
      if (_stmt.isNull(0)) {
        _tmp = null
      } else {
        _tmp = _stmt.getLong(0).toInt()
      }
      _result = _tmp
    } else {
      _result = null
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Looks up a single nullable Int for one playlist. The tag's source, source id and id at that
 * source, plus a source track id and a position to exclude, are bound to slots 1 to 5 of the
 * caller's sql, and only column 0 of the first row is read.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "ArrangementAfterAnnotation", "USELESS_CAST")
internal suspend fun queryLastPositionExcluding(
    _connection: SQLiteConnection,
    sql: String,
    `dao`: SourceTrackPlaylistPositionDao_Impl,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
    excludeSourceTrackId: Long,
    excludePosition: Int,
): Int? {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, `dao`.__converters.fromSourceEnumToString(tagSource))
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex = 4
        _stmt.bindLong(_argIndex, excludeSourceTrackId)
        _argIndex = 5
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
          // A query with no row and a NULL in column 0 both produce null, so callers cannot tell
          // the two cases apart.
          _result = null
        }
        return _result
    } finally {
        _stmt.close()
    }
  }

/*
 * Reports whether any source_tracks row matches both a source type and a source id. It wraps the
 * lookup in SQL EXISTS, so the query yields one 0 or 1 value rather than rows.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

private fun SourceTrackDao_Impl.hasTracksBySourceAndInstance(
  _connection: SQLiteConnection,
  sourceType: SourceTypeEntity,
  sourceId: Long,
): Boolean {
  val _sql: String = "SELECT EXISTS(SELECT 1 FROM source_tracks WHERE source_type = ? AND source_id = ?)"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  return try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    val _result: Boolean
    // EXISTS always produces one row, so the else branch only covers a step that returns nothing.
    // Any nonzero value counts as true.
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp != 0
    } else {
      _result = false
    }
    _result
  } finally {
    _stmt.close()
  }
}

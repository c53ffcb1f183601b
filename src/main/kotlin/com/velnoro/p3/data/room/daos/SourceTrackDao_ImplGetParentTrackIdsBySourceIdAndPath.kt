/*
 * Returns the distinct non-null parent track ids for one source id whose id_at_source starts with
 * the given prefix. The statement is closed in finally, even if binding or stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

private fun SourceTrackDao_Impl.getParentTrackIdsBySourceIdAndPath(
  _connection: SQLiteConnection,
  sourceId: Long,
  pathPrefix: String,
): List<Long> {
  val _sql: String =
      "SELECT DISTINCT parent_track_id FROM source_tracks WHERE source_id = ? AND parent_track_id IS NOT NULL AND id_at_source LIKE ? || '%'"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  return try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 2
    // The query concatenates this text with '%', so for example the prefix music/ matches an
    // id_at_source of music/a.mp3.
    _stmt.bindText(_argIndex, pathPrefix)
    buildList {
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        add(_item)
      }
    }
  } finally {
    _stmt.close()
  }
}

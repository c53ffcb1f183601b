/*
 * Returns the distinct parent_track_id values of all source_tracks rows for one source id,
 * skipping NULL parents, using one statement on the caller's connection that is closed in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

private fun SourceTrackDao_Impl.getParentTrackIdsBySourceId(_connection: SQLiteConnection, sourceId: Long): List<Long> {
  val _sql: String = "SELECT DISTINCT parent_track_id FROM source_tracks WHERE source_id = ? AND parent_track_id IS NOT NULL"
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  return try {
    val _argIndex: Int = 1
    _stmt.bindLong(_argIndex, sourceId)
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

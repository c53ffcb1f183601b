/*
 * Runs a raw query built by the caller and maps each result row to a PlaylistOccurrenceRow holding
 * a parent track id and a position. Columns are looked up by name once before the loop, so the
 * query may return them in any order or leave them out.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndex
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal suspend fun SourceTrackPlaylistPositionDao_Impl.playlistOccurrenceKeysRaw(_connection: SQLiteConnection, _sql: String, query: RoomRawQuery): List<PlaylistOccurrenceRow> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    query.getBindingFunction().invoke(_stmt)
    val _columnIndexOfParentTrackId: Int = getColumnIndex(_stmt, "parentTrackId")
    val _columnIndexOfPosition: Int = getColumnIndex(_stmt, "position")
    val _result: MutableList<PlaylistOccurrenceRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: PlaylistOccurrenceRow
      val _tmpParentTrackId: Long
      // getColumnIndex gives -1 when the query lacks the column, and the field then falls back to
      // 0 instead of failing.
      if (_columnIndexOfParentTrackId == -1) {
        _tmpParentTrackId = 0L
      } else {
        _tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
      }
      val _tmpPosition: Int
      if (_columnIndexOfPosition == -1) {
        _tmpPosition = 0
      } else {
        // SQLite integers are 64-bit, and toInt keeps only the low 32 bits.
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
      }
      _item = PlaylistOccurrenceRow(parentTrackId = _tmpParentTrackId, position = _tmpPosition)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

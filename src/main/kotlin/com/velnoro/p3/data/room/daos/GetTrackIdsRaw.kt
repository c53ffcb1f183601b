/*
 * Runs a caller-supplied raw query on the given connection with the query's own bindings, and
 * turns each row into a TrackIdRow; the statement is closed in finally even if reading throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndex
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun getTrackIdsRaw(connection: SQLiteConnection, _sql: String, query: RoomRawQuery): List<TrackIdRow> {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    query.getBindingFunction().invoke(_stmt)
    val _columnIndexOfTrackId: Int = getColumnIndex(_stmt, "track_id")
    val _result: MutableList<TrackIdRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: TrackIdRow
      val _tmpTrackId: Long
      // getColumnIndex gives -1 when the result has no track_id column, so every row then becomes
      // TrackIdRow(0).
      if (_columnIndexOfTrackId == -1) {
        _tmpTrackId = 0
      } else {
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      }
      _item = TrackIdRow(_tmpTrackId)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

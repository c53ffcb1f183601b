/*
 * Runs a raw query, binding its arguments through the RoomRawQuery before stepping, and collects
 * the track_id column of every row as a TrackIdRow.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndex
import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

suspend fun getEntanglementCandidateRows(
  `_connection`: SQLiteConnection,
  sql: String,
  query: RoomRawQuery,
): List<TrackIdRow> {
  val _stmtSql: String = sql
  val _stmt: SQLiteStatement = `_connection`.prepare(_stmtSql)
  try {
    // Arguments are bound after prepare and before the first step, so the rows that step returns
    // reflect them.
    query.getBindingFunction().invoke(_stmt)
    val _columnIndexOfTrackId: Int = getColumnIndex(_stmt, "track_id")
    val _result: MutableList<TrackIdRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: TrackIdRow
      val _tmpTrackId: Long
      // getColumnIndex gives -1 when track_id is absent from the result; each row then gets track
      // id 0 instead of failing.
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

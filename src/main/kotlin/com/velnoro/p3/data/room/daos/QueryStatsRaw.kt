/*
 * Runs a caller-supplied aggregate query and maps its first row to a QueryStats holding the track
 * count and total duration. Absent columns default to 0. A query that yields no row raises an
 * error instead of returning a default object.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndex
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.djlibrary.domain.core.QueryStats

internal suspend fun TrackDao_Impl.queryStatsRaw(_connection: SQLiteConnection, _sql: String, query: RoomRawQuery): QueryStats {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    query.getBindingFunction().invoke(_stmt)
    val _columnIndexOfTotalTrackCount: Int = getColumnIndex(_stmt, "totalTrackCount")
    val _columnIndexOfTotalDuration: Int = getColumnIndex(_stmt, "totalDuration")
    val _result: QueryStats
    // Only the first row is read, and any further rows are ignored.
    if (_stmt.step()) {
      val _tmpTotalTrackCount: Int
      if (_columnIndexOfTotalTrackCount == -1) {
        _tmpTotalTrackCount = 0
      } else {
        // The count is read as a Long and narrowed to Int.
        _tmpTotalTrackCount = _stmt.getLong(_columnIndexOfTotalTrackCount).toInt()
      }
      val _tmpTotalDuration: Long
      if (_columnIndexOfTotalDuration == -1) {
        _tmpTotalDuration = 0L
      } else {
        _tmpTotalDuration = _stmt.getLong(_columnIndexOfTotalDuration)
      }
      _result = QueryStats(_tmpTotalTrackCount,_tmpTotalDuration)
    } else {
      // error() throws IllegalStateException, so callers see an exception rather than a zeroed
      // QueryStats when the query returns nothing.
      error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.velnoro.p3.domain.core.QueryStats'.")
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Runs a caller-supplied raw query on the given connection and turns every result row into a
 * LegacyTrackTagRow. Column positions are looked up by name once, before any row is stepped. The
 * numeric columns fall back to 0 when absent, while the three text columns raise an error when
 * absent. The statement is closed in the finally block on every exit.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndex
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun TrackDao_Impl.legacyTrackTagsRaw(_connection: SQLiteConnection, _sql: String, query: RoomRawQuery): List<LegacyTrackTagRow> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // The raw query's binding function fills the statement's placeholders, so it must run before
    // the first step.
    query.getBindingFunction().invoke(_stmt)
    // getColumnIndex returns -1 for an absent column instead of throwing, and the per-row checks
    // below rely on that.
    val _columnIndexOfTrackId: Int = getColumnIndex(_stmt, "track_id")
    val _columnIndexOfTagSource: Int = getColumnIndex(_stmt, "tag_source")
    val _columnIndexOfSourceId: Int = getColumnIndex(_stmt, "source_id")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndex(_stmt, "tag_id_at_source")
    val _columnIndexOfIdAtSource: Int = getColumnIndex(_stmt, "id_at_source")
    val _result: MutableList<LegacyTrackTagRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: LegacyTrackTagRow
      val _tmpTrackId: Long
      if (_columnIndexOfTrackId == -1) {
        _tmpTrackId = 0L
      } else {
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      }
      val _tmpTagSource: SourceTypeEntity
      val _tmp: String
      if (_columnIndexOfTagSource == -1) {
        // This throws only while reading a row, so a query that returns no rows gives an empty
        // list even when this column is absent.
        error("Missing column 'tag_source' for a NON-NULL value, column not found in result.")
      } else {
        _tmp = _stmt.getText(_columnIndexOfTagSource)
      }
      // The stored text is handed to the shared converter to become a SourceTypeEntity.
      _tmpTagSource = __converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      if (_columnIndexOfSourceId == -1) {
        _tmpSourceId = 0L
      } else {
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      }
      val _tmpTagIdAtSource: String
      if (_columnIndexOfTagIdAtSource == -1) {
        error("Missing column 'tag_id_at_source' for a NON-NULL value, column not found in result.")
      } else {
        _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      }
      val _tmpIdAtSource: String
      if (_columnIndexOfIdAtSource == -1) {
        error("Missing column 'id_at_source' for a NON-NULL value, column not found in result.")
      } else {
        _tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
      }
      _item = LegacyTrackTagRow(_tmpTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpIdAtSource)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Reads legacy track-to-source rows from a bound raw query into LegacyTrackSourceRow objects, one
 * per result row. As an extension of TrackDao_Impl, it reaches that object's __converters to map
 * the source_type text to a SourceTypeEntity. Columns are located by name before stepping. A
 * missing track_id or source_id reads as 0, a missing album_id_at_source reads as null, and a
 * missing source_type or id_at_source throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndex
import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

suspend fun TrackDao_Impl.getLegacyTrackSourcesRaw(
  `_connection`: SQLiteConnection,
  sql: String,
  query: RoomRawQuery,
): List<LegacyTrackSourceRow> {
  val _stmtSql: String = sql
  val _stmt: SQLiteStatement = `_connection`.prepare(_stmtSql)
  try {
    // The binding function fills the placeholders of the statement prepared from sql, so sql must
    // have the placeholders that the RoomRawQuery's bindings expect.
    query.getBindingFunction().invoke(_stmt)
    val _columnIndexOfTrackId: Int = getColumnIndex(_stmt, "track_id")
    val _columnIndexOfSourceType: Int = getColumnIndex(_stmt, "source_type")
    val _columnIndexOfSourceId: Int = getColumnIndex(_stmt, "source_id")
    val _columnIndexOfIdAtSource: Int = getColumnIndex(_stmt, "id_at_source")
    val _columnIndexOfAlbumIdAtSource: Int = getColumnIndex(_stmt, "album_id_at_source")
    val _result: MutableList<LegacyTrackSourceRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: LegacyTrackSourceRow
      val _tmpTrackId: Long
      if (_columnIndexOfTrackId == -1) {
        _tmpTrackId = 0
      } else {
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      }
      val _tmpSourceType: SourceTypeEntity
      if (_columnIndexOfSourceType == -1) {
        error("Missing column 'source_type' for a NON-NULL value, column not found in result.")
      }
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfSourceType)
      // The converter runs once per row, so a value it cannot map ends the read at that row, and
      // the finally block still closes the statement.
      _tmpSourceType = __converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      if (_columnIndexOfSourceId == -1) {
        _tmpSourceId = 0
      } else {
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      }
      val _tmpIdAtSource: String
      if (_columnIndexOfIdAtSource == -1) {
        error("Missing column 'id_at_source' for a NON-NULL value, column not found in result.")
      }
      _tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
      val _tmpAlbumIdAtSource: String?
      if (_columnIndexOfAlbumIdAtSource == -1) {
        _tmpAlbumIdAtSource = null
      } else {
        // album_id_at_source is the only nullable field of the row; a NULL value and a missing
        // column both give null.
        if (_stmt.isNull(_columnIndexOfAlbumIdAtSource)) {
          _tmpAlbumIdAtSource = null
        } else {
          _tmpAlbumIdAtSource = _stmt.getText(_columnIndexOfAlbumIdAtSource)
        }
      }
      _item = LegacyTrackSourceRow(_tmpTrackId,_tmpSourceType,_tmpSourceId,_tmpIdAtSource,_tmpAlbumIdAtSource)
      _result.add(_item)
    }
    return _result
  } finally {
    // Closing in finally frees the statement even when a missing-column error or a converter
    // exception ends the loop early.
    _stmt.close()
  }
}

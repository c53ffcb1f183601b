/*
 * Reads rows describing track positions in legacy playlists from a bound raw query into
 * LegacyPlaylistPositionRow objects. It is an extension of TrackDao_Impl so that it can use that
 * object's __converters to turn the stored tag_source text into a SourceTypeEntity and the
 * added_at number into an Instant. Each column is located by name once. Absent numeric columns
 * become 0, absent optional columns become null, and absent required text columns (tag_source,
 * tag_id_at_source, id_at_source) throw IllegalStateException.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndex
import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

suspend fun TrackDao_Impl.getLegacyPlaylistPositionsRaw(
  `_connection`: SQLiteConnection,
  sql: String,
  query: RoomRawQuery,
): List<LegacyPlaylistPositionRow> {
  val _stmtSql: String = sql
  val _stmt: SQLiteStatement = `_connection`.prepare(_stmtSql)
  try {
    query.getBindingFunction().invoke(_stmt)
    val _columnIndexOfTrackId: Int = getColumnIndex(_stmt, "track_id")
    val _columnIndexOfTagSource: Int = getColumnIndex(_stmt, "tag_source")
    val _columnIndexOfSourceId: Int = getColumnIndex(_stmt, "source_id")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndex(_stmt, "tag_id_at_source")
    val _columnIndexOfPosition: Int = getColumnIndex(_stmt, "position")
    val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "added_at")
    val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlist_item_id_at_source")
    val _columnIndexOfIdAtSource: Int = getColumnIndex(_stmt, "id_at_source")
    val _result: MutableList<LegacyPlaylistPositionRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: LegacyPlaylistPositionRow
      val _tmpTrackId: Long
      if (_columnIndexOfTrackId == -1) {
        _tmpTrackId = 0
      } else {
        _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
      }
      val _tmpTagSource: SourceTypeEntity
      if (_columnIndexOfTagSource == -1) {
        error("Missing column 'tag_source' for a NON-NULL value, column not found in result.")
      }
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfTagSource)
      // The raw text goes to fromStringToSourceEnum unchanged; how an unrecognised value is
      // treated is decided by that converter.
      _tmpTagSource = __converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      if (_columnIndexOfSourceId == -1) {
        _tmpSourceId = 0
      } else {
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      }
      val _tmpTagIdAtSource: String
      if (_columnIndexOfTagIdAtSource == -1) {
        error("Missing column 'tag_id_at_source' for a NON-NULL value, column not found in result.")
      }
      _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      val _tmpPosition: Int
      if (_columnIndexOfPosition == -1) {
        _tmpPosition = 0
      } else {
        // position is read as a 64-bit integer and narrowed with toInt, which keeps only the low
        // 32 bits, so a stored value of 4294967297 becomes 1.
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
      }
      val _tmpAddedAt: Instant?
      if (_columnIndexOfAddedAt == -1) {
        _tmpAddedAt = null
      } else {
        // A NULL added_at is still passed to fromLongToInstant, as null, so the converter decides
        // the Instant for both NULL and set values; only a missing column skips the converter.
        val _tmp_1: Long?
        if (_stmt.isNull(_columnIndexOfAddedAt)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getLong(_columnIndexOfAddedAt)
        }
        _tmpAddedAt = __converters.fromLongToInstant(_tmp_1)
      }
      val _tmpPlaylistItemIdAtSource: String?
      if (_columnIndexOfPlaylistItemIdAtSource == -1) {
        _tmpPlaylistItemIdAtSource = null
      } else {
        if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) {
          _tmpPlaylistItemIdAtSource = null
        } else {
          _tmpPlaylistItemIdAtSource = _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
        }
      }
      val _tmpIdAtSource: String
      if (_columnIndexOfIdAtSource == -1) {
        // id_at_source is checked last, so the first row is already partly decoded, with
        // tag_source converted, before this column's absence throws.
        error("Missing column 'id_at_source' for a NON-NULL value, column not found in result.")
      }
      _tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
      // The constructor arguments are positional, so their order here must match the parameter
      // order of LegacyPlaylistPositionRow.
      _item = LegacyPlaylistPositionRow(_tmpTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpPosition,_tmpAddedAt,_tmpPlaylistItemIdAtSource,_tmpIdAtSource)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Runs the caller's SQL on the given connection and turns every result row into a
 * SourceTrackPlaylistPositionEntity. Column positions are looked up by name once, then each
 * stepped row is decoded field by field, with the source type and added_at passed through the
 * DAO's converters and status through its own enum helper. The prepared statement is opened and
 * closed inside this call, so the caller keeps ownership only of the connection.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

internal suspend fun getAllPositions(_connection: SQLiteConnection, _sql: String, dao: SourceTrackPlaylistPositionDao_Impl): List<SourceTrackPlaylistPositionEntity> {
  // Nothing is bound here, so _sql runs exactly as given.
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // Indices are resolved by column name, not position, so the SELECT may list columns in any
    // order; a missing name throws before any row is read.
    val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
    val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
    val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "added_at")
    val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndexOrThrow(_stmt, "playlist_item_id_at_source")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
    // step returns false once rows run out, so an empty result skips the loop and returns an empty
    // list; rows are appended in the order SQLite yields them.
    while (_stmt.step()) {
      val _item: SourceTrackPlaylistPositionEntity
      val _tmpSourceTrackId: Long
      _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
      val _tmpTagSource: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfTagSource)
      _tmpTagSource = dao.__converters.fromStringToSourceEnum(_tmp)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpTagIdAtSource: String
      _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      val _tmpPosition: Int
      // Stored as a 64-bit integer and narrowed with toInt, which keeps the low 32 bits; a stored
      // 12 stays 12.
      _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
      val _tmpAddedAt: Instant?
      val _tmp_1: Long?
      if (_stmt.isNull(_columnIndexOfAddedAt)) {
        _tmp_1 = null
      } else {
        _tmp_1 = _stmt.getLong(_columnIndexOfAddedAt)
      }
      _tmpAddedAt = dao.__converters.fromLongToInstant(_tmp_1)
      val _tmpPlaylistItemIdAtSource: String?
      if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) {
        _tmpPlaylistItemIdAtSource = null
      } else {
        _tmpPlaylistItemIdAtSource = _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
      }
      val _tmpStatus: CrossRefStatus
      // Status text is mapped by the DAO's own helper, not by the shared converters.
      _tmpStatus = dao.__CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
      _item =
          SourceTrackPlaylistPositionEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpPosition,_tmpAddedAt,_tmpPlaylistItemIdAtSource,_tmpStatus)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Runs a query that picks out one playlist by source type, source id and the playlist's id at that
 * source, and decodes each row into a SourceTrackPlaylistPositionEntity. Arguments are bound
 * first, the eight column indices are then looked up by name, and each stepped row is decoded with
 * the source type, added_at and status passed through the DAO's converters and enum helper. The
 * code is identical to getAnyStatusByPlaylist, so the two differ only in the SQL handed in. The
 * statement is closed in a finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

internal suspend fun getByPlaylist(_connection: SQLiteConnection, _sql: String,
    dao: SourceTrackPlaylistPositionDao_Impl,
    tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String):
    List<SourceTrackPlaylistPositionEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // Binding is 1-based and positional: _sql must place the tag source, source id and tag id at
    // source placeholders in this order.
    var _argIndex: Int = 1
    // The enum is bound in the converter's text form, the same form decoded from tag_source on
    // each row.
    val _tmp: String = dao.__converters.fromSourceEnumToString(tagSource)
    _stmt.bindText(_argIndex, _tmp)
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, tagIdAtSource)
    // Resolving by name after binding means a renamed or missing column throws here, before any
    // row is stepped.
    val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
    val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
    val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
    val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
    val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "added_at")
    val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndexOrThrow(_stmt,
        "playlist_item_id_at_source")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
    // Each matching row adds one entry in step order; a playlist with no rows yields an empty
    // list.
    while (_stmt.step()) {
      val _item: SourceTrackPlaylistPositionEntity
      val _tmpSourceTrackId: Long
      _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
      val _tmpTagSource: SourceTypeEntity
      val _tmp_1: String
      _tmp_1 = _stmt.getText(_columnIndexOfTagSource)
      _tmpTagSource = dao.__converters.fromStringToSourceEnum(_tmp_1)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      val _tmpTagIdAtSource: String
      _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      val _tmpPosition: Int
      // Read as a Long and narrowed to Int with toInt, keeping the low 32 bits; a stored 8 stays
      // 8.
      _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
      val _tmpAddedAt: Instant?
      val _tmp_2: Long?
      if (_stmt.isNull(_columnIndexOfAddedAt)) {
        _tmp_2 = null
      } else {
        _tmp_2 = _stmt.getLong(_columnIndexOfAddedAt)
      }
      _tmpAddedAt = dao.__converters.fromLongToInstant(_tmp_2)
      val _tmpPlaylistItemIdAtSource: String?
      if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) {
        _tmpPlaylistItemIdAtSource = null
      } else {
        _tmpPlaylistItemIdAtSource = _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
      }
      val _tmpStatus: CrossRefStatus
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

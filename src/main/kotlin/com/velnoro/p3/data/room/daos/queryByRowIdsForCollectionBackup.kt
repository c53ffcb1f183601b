/*
 * Runs a caller-supplied query over the given connection, binding each row id as a positional
 * Long, and turns every returned row into a SourceTrackPlaylistPositionEntity. The dao argument is
 * used only for its converters, which map the stored source and status strings to enums and the
 * nullable added_at number to an Instant. Column positions are looked up by name once, then the
 * statement is stepped until rows run out. It is closed in the finally block whether mapping
 * finishes or throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "ArrangementAfterAnnotation", "USELESS_CAST")
internal suspend fun queryByRowIdsForCollectionBackup(
    _connection: SQLiteConnection,
    sql: String,
    rowIds: List<Long>,
    `dao`: SourceTrackPlaylistPositionDao_Impl,
): List<SourceTrackPlaylistPositionEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        // SQLite parameters are 1-based and filled in list order, so for rowIds [7, 9, 12] slots
        // 1, 2 and 3 get 7, 9 and 12; the sql must carry exactly one placeholder per id, and an
        // empty list binds nothing.
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        // Indices are resolved by name before stepping, so the SELECT may list its columns in any
        // order, but a missing column throws here before any row is read.
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "added_at")
        val _columnIndexOfPlaylistTrackId: Int = getColumnIndexOrThrow(_stmt, "playlist_item_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SourceTrackPlaylistPositionEntity
          val _tmpSourceTrackId: Long
          _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTagSource)
          val _tmpTagSource: SourceTypeEntity
          _tmpTagSource = `dao`.__converters.fromStringToSourceEnum(_tmp)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpAddedAt: Instant?
          val _tmp_1: Long?
          if (_stmt.isNull(_columnIndexOfAddedAt)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfAddedAt)
          }
          _tmpAddedAt = `dao`.__converters.fromLongToInstant(_tmp_1)
          val _tmpPlaylistTrackId: String?
          if (_stmt.isNull(_columnIndexOfPlaylistTrackId)) {
            _tmpPlaylistTrackId = null
          } else {
            _tmpPlaylistTrackId = _stmt.getText(_columnIndexOfPlaylistTrackId)
          }
          val _tmpStatus: CrossRefStatus
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = `dao`.__CrossRefStatus_stringToEnum(_tmp_2)
          // Arguments are positional and must follow the entity constructor's parameter order, so
          // the playlist_item_id_at_source value goes in as the seventh one.
          _item_1 = SourceTrackPlaylistPositionEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpPosition,_tmpAddedAt,_tmpPlaylistTrackId,_tmpStatus)
          _result.add(_item_1)
        }
        return _result
    } finally {
        _stmt.close()
    }
  }

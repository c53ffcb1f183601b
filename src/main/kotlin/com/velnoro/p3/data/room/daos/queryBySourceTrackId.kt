/*
 * Fetches every position row for a single source track: sourceTrackId is bound to the first
 * placeholder of the caller's sql. Each row is mapped into a SourceTrackPlaylistPositionEntity
 * using the dao's converters for the source enum, the status enum and the added_at Instant. An
 * empty list means no rows matched. The statement is prepared and closed here, so the connection
 * must stay open for the whole call.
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
internal suspend fun queryBySourceTrackId(
    _connection: SQLiteConnection,
    sql: String,
    sourceTrackId: Long,
    `dao`: SourceTrackPlaylistPositionDao_Impl,
): List<SourceTrackPlaylistPositionEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        // Only slot 1 is bound, so the sql is expected to contain a single placeholder; _argIndex
        // is never advanced.
        _stmt.bindLong(_argIndex, sourceTrackId)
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
          val _item: SourceTrackPlaylistPositionEntity
          val _tmpSourceTrackId: Long
          _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
          // tag_source is read with getText and no null check, unlike added_at and
          // playlist_item_id_at_source below, so the mapping relies on this column always holding
          // text.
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
          _item = SourceTrackPlaylistPositionEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpPosition,_tmpAddedAt,_tmpPlaylistTrackId,_tmpStatus)
          _result.add(_item)
        }
        return _result
    } finally {
        // Closing in finally releases the prepared statement both on the normal return and when a
        // column lookup or converter throws.
        _stmt.close()
    }
  }

/*
 * Loads position rows for many source tracks in one query: each id in sourceTrackIds fills the
 * next positional placeholder. All matching rows, across every listed track, come back as
 * SourceTrackPlaylistPositionEntity values in the order the sql returns them. Column lookup, null
 * handling and conversion through the dao's converters follow the same steps as the single-id
 * lookup, so a change to the entity's columns has to be made in every one of these readers.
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
internal suspend fun queryBySourceTrackIds(
    _connection: SQLiteConnection,
    sql: String,
    sourceTrackIds: List<Long>,
    `dao`: SourceTrackPlaylistPositionDao_Impl,
): List<SourceTrackPlaylistPositionEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        // The placeholder count in sql has to equal sourceTrackIds.size; with ids [3, 3] both
        // slots receive 3, since duplicates are bound as given rather than removed.
        for (_item: Long in sourceTrackIds) {
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "added_at")
        val _columnIndexOfPlaylistTrackId: Int = getColumnIndexOrThrow(_stmt, "playlist_item_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
        // step returns false once rows run out, so a query that matches nothing yields an empty
        // list, not null.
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
          // The stored position is read as a Long and narrowed with toInt, which keeps the low 32
          // bits; a stored 42 arrives as 42.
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
          _item_1 = SourceTrackPlaylistPositionEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpPosition,_tmpAddedAt,_tmpPlaylistTrackId,_tmpStatus)
          _result.add(_item_1)
        }
        return _result
    } finally {
        _stmt.close()
    }
  }

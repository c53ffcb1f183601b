/*
 * Runs a query string from the caller, binding a limit and an offset to its first two
 * placeholders, and maps every returned row to a SourceTrackPlaylistPositionEntity. Columns are
 * found by name, so the query may list them in any order but must return all eight. Enum, time and
 * status columns are decoded through __converters and __CrossRefStatus_stringToEnum.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

/**
 * Reads one page of playlist positions for the collection backup, running [sql] with [limit] and [offset] bound.
 */
internal suspend fun SourceTrackPlaylistPositionDao_Impl.getPagedForCollectionBackup(
  sql: String,
  limit: Int,
  offset: Int,
): List<SourceTrackPlaylistPositionEntity> {
  // The query must use exactly two placeholders, limit first and offset second. For example, limit
  // 500 and offset 1000 yields the 1001st to 1500th rows in the query's own order. Only an ORDER
  // BY in sql keeps that order stable from one page to the next.
  val _sql: String = sql
  return performSuspending(__db, true, false) { _connection
      ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, limit.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, offset.toLong())
      // A missing column name throws here, before any row is read.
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
      // An offset at or past the last row yields an empty list.
      while (_stmt.step()) {
        val _item: SourceTrackPlaylistPositionEntity
        val _tmpSourceTrackId: Long
        _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
        val _tmpTagSource: SourceTypeEntity
        val _tmpTagSourceValue: String
        _tmpTagSourceValue = _stmt.getText(_columnIndexOfTagSource)
        _tmpTagSource = __converters.fromStringToSourceEnum(_tmpTagSourceValue)
        val _tmpSourceId: Long
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
        val _tmpTagIdAtSource: String
        _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
        val _tmpPosition: Int
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
        val _tmpAddedAt: Instant?
        val _tmpAddedAtValue: Long?
        if (_stmt.isNull(_columnIndexOfAddedAt)) {
          _tmpAddedAtValue = null
        } else {
          _tmpAddedAtValue = _stmt.getLong(_columnIndexOfAddedAt)
        }
        _tmpAddedAt = __converters.fromLongToInstant(_tmpAddedAtValue)
        val _tmpPlaylistItemIdAtSource: String?
        if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) {
          _tmpPlaylistItemIdAtSource = null
        } else {
          _tmpPlaylistItemIdAtSource = _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
        }
        val _tmpStatus: CrossRefStatus
        val _tmpStatusValue: String
        _tmpStatusValue = _stmt.getText(_columnIndexOfStatus)
        _tmpStatus = __CrossRefStatus_stringToEnum(_tmpStatusValue)
        // Arguments are passed by position, so they must stay in the order of the entity
        // constructor's parameters.
        _item =
            SourceTrackPlaylistPositionEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpPosition,_tmpAddedAt,_tmpPlaylistItemIdAtSource,_tmpStatus)
        _result.add(_item)
      }
      _result
    } finally {
      // The statement is closed even when a lookup or converter throws.
      _stmt.close()
    }
  }
}

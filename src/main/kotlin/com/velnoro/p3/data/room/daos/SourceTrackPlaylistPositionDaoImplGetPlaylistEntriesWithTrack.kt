/*
 * Runs caller-supplied SQL for one playlist, keyed by tag source, source id and tag id at source.
 * Each row becomes a PlaylistEntryRow that joins the position data with its track's source, source
 * id and raw payload. The three keys are bound to the first three placeholders in that order. No
 * column names are checked, so the query must return thirteen columns in the exact order of the
 * indexes below, or values land in the wrong fields.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

/**
 * Reads the playlist entries joined with their tracks by running [sql]; the result columns are read by position.
 */
internal suspend fun SourceTrackPlaylistPositionDao_Impl.getPlaylistEntriesWithTrack(
  sql: String,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
): List<PlaylistEntryRow> {
  // Any placeholder after the third is left unbound, which SQLite treats as NULL.
  val _sql: String = sql
  return performSuspending(__db, true, false) { _connection
      ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
      _argIndex = 2
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 3
      _stmt.bindText(_argIndex, tagIdAtSource)
      // Because the indexes are fixed, adding or moving a column in the SELECT shifts every later
      // field, and this code raises no error when that happens.
      val _columnIndexOfSourceTrackId: Int = 0
      val _columnIndexOfPlaylistItemRowId: Int = 1
      val _columnIndexOfTagSource: Int = 2
      val _columnIndexOfSourceId: Int = 3
      val _columnIndexOfTagIdAtSource: Int = 4
      val _columnIndexOfPlaylistItemIdAtSource: Int = 5
      val _columnIndexOfPosition: Int = 6
      // occurrenceIndex is read from column 7 but is the twelfth constructor argument below, so
      // the column order and the argument order differ.
      val _columnIndexOfOccurrenceIndex: Int = 7
      val _columnIndexOfAddedAt: Int = 8
      val _columnIndexOfTrackSource: Int = 9
      val _columnIndexOfTrackSourceId: Int = 10
      val _columnIndexOfRawPayload: Int = 11
      val _columnIndexOfStatus: Int = 12
      val _result: MutableList<PlaylistEntryRow> = mutableListOf()
      while (_stmt.step()) {
        val _item: PlaylistEntryRow
        val _tmpSourceTrackId: Long
        _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
        val _tmpPlaylistItemRowId: Long
        _tmpPlaylistItemRowId = _stmt.getLong(_columnIndexOfPlaylistItemRowId)
        val _tmpTagSource: SourceTypeEntity
        val _tmpTagSourceValue: String
        _tmpTagSourceValue = _stmt.getText(_columnIndexOfTagSource)
        _tmpTagSource = __converters.fromStringToSourceEnum(_tmpTagSourceValue)
        val _tmpSourceId: Long
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
        val _tmpTagIdAtSource: String
        _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
        val _tmpPlaylistItemIdAtSource: String?
        if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) {
          _tmpPlaylistItemIdAtSource = null
        } else {
          _tmpPlaylistItemIdAtSource = _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
        }
        val _tmpPosition: Int
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
        val _tmpOccurrenceIndex: Int
        // Like position, the occurrence index is narrowed from a 64-bit value to Int.
        _tmpOccurrenceIndex = _stmt.getLong(_columnIndexOfOccurrenceIndex).toInt()
        val _tmpAddedAt: Instant?
        val _tmpAddedAtValue: Long?
        if (_stmt.isNull(_columnIndexOfAddedAt)) {
          _tmpAddedAtValue = null
        } else {
          _tmpAddedAtValue = _stmt.getLong(_columnIndexOfAddedAt)
        }
        _tmpAddedAt = __converters.fromLongToInstant(_tmpAddedAtValue)
        val _tmpTrackSource: SourceTypeEntity
        val _tmpTrackSourceValue: String
        _tmpTrackSourceValue = _stmt.getText(_columnIndexOfTrackSource)
        _tmpTrackSource = __converters.fromStringToSourceEnum(_tmpTrackSourceValue)
        val _tmpTrackSourceId: Long
        _tmpTrackSourceId = _stmt.getLong(_columnIndexOfTrackSourceId)
        val _tmpRawPayload: String
        // rawPayload is read with getText and no null check, unlike the two nullable columns.
        _tmpRawPayload = _stmt.getText(_columnIndexOfRawPayload)
        val _tmpStatus: CrossRefStatus
        val _tmpStatusValue: String
        _tmpStatusValue = _stmt.getText(_columnIndexOfStatus)
        _tmpStatus = __CrossRefStatus_stringToEnum(_tmpStatusValue)
        // The arguments are positional: source track id, row id, tag source, source id, tag id,
        // item id at source, position, added at, track source, track source id, raw payload,
        // occurrence index, status. They must match PlaylistEntryRow's parameter order.
        _item =
            PlaylistEntryRow(_tmpSourceTrackId,_tmpPlaylistItemRowId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpPlaylistItemIdAtSource,_tmpPosition,_tmpAddedAt,_tmpTrackSource,_tmpTrackSourceId,_tmpRawPayload,_tmpOccurrenceIndex,_tmpStatus)
        _result.add(_item)
      }
      _result
    } finally {
      // Closing in finally releases the statement even if reading a row throws.
      _stmt.close()
    }
  }
}

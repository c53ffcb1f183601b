/*
 * Lists every playlist-position row marked PENDING_REMOVAL for one source, identified by tag
 * source and source id, across all of that source's playlists. The query is fixed and binds its
 * two parameters in placeholder order. It finds columns by name and maps each row to a
 * SourceTrackPlaylistPositionEntity, decoding enum, time and status columns through the shared
 * converters.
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
 * Returns an empty list when the source has no pending removals. The query has no ORDER BY, so the
 * list comes back in whatever order SQLite produces and that order should not be relied on.
 */
internal suspend fun SourceTrackPlaylistPositionDao_Impl.getPendingRemovalRowsForSource(
  tagSource: SourceTypeEntity,
  sourceId: Long,
): List<SourceTrackPlaylistPositionEntity> {
  // The status filter is a literal and matches only that exact stored text. tag_id_at_source is
  // not filtered, which is why rows from different playlists of the same source come back
  // together.
  val _sql: String = """
        |
        |        SELECT source_track_id, tag_source, source_id, tag_id_at_source, position, added_at, 
        |            playlist_item_id_at_source, status
        |        FROM source_track_playlist_position
        |        WHERE status = 'PENDING_REMOVAL' 
        |        AND tag_source = ? 
        |        AND source_id = ?
        |        
        """.trimMargin()
  // The two flags ask for a read-only connection and no transaction.
  return performSuspending(__db, true, false) { _connection
      ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // tagSource is stored as text, so it is encoded with the converter whose counterpart decodes
      // the same column below.
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
      _argIndex = 2
      _stmt.bindLong(_argIndex, sourceId)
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
        // Narrowing to Int keeps only the low 32 bits of the stored value.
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
        // Every row here has the pending-removal status, but the status is still decoded so that
        // the entity is complete.
        _tmpStatus = __CrossRefStatus_stringToEnum(_tmpStatusValue)
        _item =
            SourceTrackPlaylistPositionEntity(_tmpSourceTrackId,_tmpTagSource,_tmpSourceId,_tmpTagIdAtSource,_tmpPosition,_tmpAddedAt,_tmpPlaylistItemIdAtSource,_tmpStatus)
        _result.add(_item)
      }
      _result
    } finally {
      // Closing in finally releases the statement even if reading a row throws.
      _stmt.close()
    }
  }
}

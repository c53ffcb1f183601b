/*
 * Finds one playlist-position row for a single playlist, identified by tag source, source id and
 * tag id at source. It joins those rows to track metadata and keeps only tracks under the given
 * parent track. It then picks a row by recency: occurrence index 0 gives the newest match, 1 the
 * next, and so on. The function binds seven parameters in placeholder order, finds each result
 * column by name and decodes the first row if there is one. Enum, time and status columns go
 * through the shared __converters and __CrossRefStatus_stringToEnum.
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
 * Returns null when fewer than occurrenceIndex + 1 rows match; for example, with three matches,
 * index 2 gives the oldest and index 3 gives null.
 */
internal suspend fun SourceTrackPlaylistPositionDao_Impl.getOccurrencePositionByParentTrack(
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
  parentTrackId: Long,
  idAtSource: String,
  occurrenceIndex: Int,
): SourceTrackPlaylistPositionEntity? {
  // The playlist filters sit in the INNER JOIN's ON clause, which for an inner join keeps the same
  // rows as putting them in WHERE. DISTINCT merges identical position rows that would otherwise
  // appear once for each matching metadata row. SQLite sorts nulls lowest, so rows with a null
  // added_at come after all dated rows in this descending order.
  val _sql: String = """
        |
        |        SELECT DISTINCT
        |            spp.source_track_id,
        |            spp.tag_source,
        |            spp.source_id,
        |            spp.tag_id_at_source,
        |            spp.position,
        |            spp.added_at,
        |            spp.playlist_item_id_at_source,
        |            spp.status
        |        FROM source_track_playlist_position spp
        |        INNER JOIN source_track_metadata stm
        |            ON spp.source_id = stm.source_id
        |            AND spp.source_track_id = stm.source_track_id
        |        AND spp.tag_source = ? 
        |            AND spp.source_id = ? 
        |            AND spp.tag_id_at_source = ? 
        |        WHERE stm.parent_track_id = ? 
        |        AND (? = 0 OR stm.id_at_source = ?) 
        |        ORDER BY spp.added_at DESC
        |        LIMIT 1 OFFSET ?
        |        
        """.trimMargin()
  // The two flags ask Room for a read-only connection and no transaction; the block's value
  // becomes the function's result.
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
      _argIndex = 4
      _stmt.bindLong(_argIndex, parentTrackId)
      _argIndex = 5
      // Parameters 5 and 6 both receive idAtSource, one for each placeholder in the (? = 0 OR
      // stm.id_at_source = ?) test.
      _stmt.bindText(_argIndex, idAtSource)
      _argIndex = 6
      _stmt.bindText(_argIndex, idAtSource)
      _argIndex = 7
      // The offset chooses which match is returned, counting from the newest.
      _stmt.bindLong(_argIndex, occurrenceIndex.toLong())
      // Each name lookup throws if the result lacks that column, so a column renamed in the SELECT
      // must also be renamed here.
      val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
      val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
      val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
      val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
      val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "added_at")
      val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndexOrThrow(_stmt,
          "playlist_item_id_at_source")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _result: SourceTrackPlaylistPositionEntity?
      if (_stmt.step()) {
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
        // position is read as a 64-bit integer and narrowed to Int, which keeps only its low 32
        // bits.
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
        _result = SourceTrackPlaylistPositionEntity(
          sourceTrackId = _tmpSourceTrackId,
          tagSource = _tmpTagSource,
          sourceId = _tmpSourceId,
          tagIdAtSource = _tmpTagIdAtSource,
          position = _tmpPosition,
          addedAt = _tmpAddedAt,
          playlistItemIdAtSource = _tmpPlaylistItemIdAtSource,
          status = _tmpStatus,
        )
      } else {
        _result = null
      }
      _result
    } finally {
      // Closing in finally releases the statement even when binding, a column lookup or a
      // converter throws.
      _stmt.close()
    }
  }
}

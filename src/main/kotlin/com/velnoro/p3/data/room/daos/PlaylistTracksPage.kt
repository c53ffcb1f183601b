/*
 * Fetches one page of entries for the tag identified by tag source, source id and tag id, and
 * turns each row into a PlaylistEntryRow. The caller's SQL must take the limit and offset as
 * parameters 4 and 5. It must also select thirteen columns in the fixed order read below, because
 * columns are read by position, not by name. A page with no rows gives an empty list.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal suspend fun SourceTrackPlaylistPositionDao_Impl.playlistTracksPage(
  _connection: SQLiteConnection,
  _sql: String,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
  limit: Int,
  offset: Int,
): List<PlaylistEntryRow> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex = 1
    // Parameters are numbered from 1, while the columns read below are numbered from 0.
    _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, tagIdAtSource)
    _argIndex = 4
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 5
    _stmt.bindLong(_argIndex, offset.toLong())
    val _result: MutableList<PlaylistEntryRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: PlaylistEntryRow
      val _tmpParentTrackId: Long
      // Column positions 0 to 12 are fixed, so reordering the SELECT list shifts every field and
      // either assigns the wrong values or feeds unexpected text to the converters.
      _tmpParentTrackId = _stmt.getLong(0)
      val _tmpSourceTrackId: Long
      _tmpSourceTrackId = _stmt.getLong(1)
      val _tmpTrackSourceType: SourceTypeEntity
      val _tmp: String
      _tmp = _stmt.getText(2)
      _tmpTrackSourceType = __converters.fromStringToSourceEnum(_tmp)
      val _tmpTrackSourceId: Long
      _tmpTrackSourceId = _stmt.getLong(3)
      val _tmpIdAtSource: String
      _tmpIdAtSource = _stmt.getText(4)
      val _tmpPlaylistItemIdAtSource: String?
      if (_stmt.isNull(5)) {
        _tmpPlaylistItemIdAtSource = null
      } else {
        _tmpPlaylistItemIdAtSource = _stmt.getText(5)
      }
      val _tmpPosition: Int
      // toInt keeps the low 32 bits of the stored integer, and the same applies to the order rank
      // below.
      _tmpPosition = _stmt.getLong(6).toInt()
      val _tmpPlaylistOrderRank: Int
      _tmpPlaylistOrderRank = _stmt.getLong(7).toInt()
      val _tmpAddedAt: Instant?
      val _tmp_1: Long?
      if (_stmt.isNull(8)) {
        _tmp_1 = null
      } else {
        _tmp_1 = _stmt.getLong(8)
      }
      // A NULL addedAt still goes through the converter as null, so the converter decides the
      // resulting Instant.
      _tmpAddedAt = __converters.fromLongToInstant(_tmp_1)
      val _tmpTagSource: SourceTypeEntity
      val _tmp_2: String
      _tmp_2 = _stmt.getText(9)
      _tmpTagSource = __converters.fromStringToSourceEnum(_tmp_2)
      val _tmpSourceId: Long
      _tmpSourceId = _stmt.getLong(10)
      val _tmpTagIdAtSource: String
      _tmpTagIdAtSource = _stmt.getText(11)
      val _tmpMembershipStatus: CrossRefStatus
      val _tmp_3: String
      _tmp_3 = _stmt.getText(12)
      // Membership text is mapped by the dedicated CrossRefStatus helper, not by the shared
      // converters.
      _tmpMembershipStatus = __CrossRefStatus_stringToEnum(_tmp_3)
      _item = PlaylistEntryRow(parentTrackId = _tmpParentTrackId, sourceTrackId = _tmpSourceTrackId,
          trackSourceType = _tmpTrackSourceType, trackSourceId = _tmpTrackSourceId, idAtSource =
          _tmpIdAtSource, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, position =
          _tmpPosition, playlistOrderRank = _tmpPlaylistOrderRank, addedAt = _tmpAddedAt,
          tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource,
          membershipStatus = _tmpMembershipStatus)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

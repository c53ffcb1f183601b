/*
 * Builds the same PlaylistEntryRow objects as the fixed-order page query, but from a raw query
 * supplied by the caller. Each column is found by name, so the raw SQL may select columns in any
 * order or leave some out. Missing columns follow one rule per field: non-null numbers become 0,
 * nullable fields become null, and non-null text or enum fields throw. All indexes are resolved
 * once before stepping and then reused for every row.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.room3.util.getColumnIndex
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal suspend fun SourceTrackPlaylistPositionDao_Impl.playlistTracksPageRaw(
  _connection: SQLiteConnection,
  _sql: String,
  query: RoomRawQuery,
): List<PlaylistEntryRow> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    // The raw query carries its own binding function, which fills the parameters it declares, and
    // this call must come before the first step.
    query.getBindingFunction().invoke(_stmt)
    // getColumnIndex returns -1 for a column absent from the result, and each field below branches
    // on that value.
    val _columnIndexOfParentTrackId: Int = getColumnIndex(_stmt, "parentTrackId")
    val _columnIndexOfSourceTrackId: Int = getColumnIndex(_stmt, "sourceTrackId")
    val _columnIndexOfTrackSourceType: Int = getColumnIndex(_stmt, "trackSourceType")
    val _columnIndexOfTrackSourceId: Int = getColumnIndex(_stmt, "trackSourceId")
    val _columnIndexOfIdAtSource: Int = getColumnIndex(_stmt, "idAtSource")
    val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt,
        "playlistItemIdAtSource")
    val _columnIndexOfPosition: Int = getColumnIndex(_stmt, "position")
    val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "addedAt")
    val _columnIndexOfTagSource: Int = getColumnIndex(_stmt, "tagSource")
    val _columnIndexOfSourceId: Int = getColumnIndex(_stmt, "sourceId")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndex(_stmt, "tagIdAtSource")
    val _columnIndexOfPlaylistOrderRank: Int = getColumnIndex(_stmt, "playlistOrderRank")
    val _columnIndexOfMembershipStatus: Int = getColumnIndex(_stmt, "membershipStatus")
    val _result: MutableList<PlaylistEntryRow> = mutableListOf()
    while (_stmt.step()) {
      val _item: PlaylistEntryRow
      val _tmpParentTrackId: Long
      // A missing id quietly becomes 0L, so a query that leaves out parentTrackId still produces
      // rows, all with parent id 0.
      if (_columnIndexOfParentTrackId == -1) {
        _tmpParentTrackId = 0L
      } else {
        _tmpParentTrackId = _stmt.getLong(_columnIndexOfParentTrackId)
      }
      val _tmpSourceTrackId: Long
      if (_columnIndexOfSourceTrackId == -1) {
        _tmpSourceTrackId = 0L
      } else {
        _tmpSourceTrackId = _stmt.getLong(_columnIndexOfSourceTrackId)
      }
      val _tmpTrackSourceType: SourceTypeEntity
      if (_columnIndexOfTrackSourceType == -1) {
        // error throws IllegalStateException, so a missing column aborts the whole call on the
        // first row, and the finally block still closes the statement.
        error("Missing column 'trackSourceType' for a NON-NULL value, column not found in result.")
      } else {
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfTrackSourceType)
        _tmpTrackSourceType = __converters.fromStringToSourceEnum(_tmp)
      }
      val _tmpTrackSourceId: Long
      if (_columnIndexOfTrackSourceId == -1) {
        _tmpTrackSourceId = 0L
      } else {
        _tmpTrackSourceId = _stmt.getLong(_columnIndexOfTrackSourceId)
      }
      val _tmpIdAtSource: String
      if (_columnIndexOfIdAtSource == -1) {
        error("Missing column 'idAtSource' for a NON-NULL value, column not found in result.")
      } else {
        _tmpIdAtSource = _stmt.getText(_columnIndexOfIdAtSource)
      }
      val _tmpPlaylistItemIdAtSource: String?
      if (_columnIndexOfPlaylistItemIdAtSource == -1) {
        _tmpPlaylistItemIdAtSource = null
      } else {
        if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) {
          _tmpPlaylistItemIdAtSource = null
        } else {
          _tmpPlaylistItemIdAtSource = _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
        }
      }
      val _tmpPosition: Int
      if (_columnIndexOfPosition == -1) {
        _tmpPosition = 0
      } else {
        // toInt keeps the low 32 bits, so a stored 4294967301 (2^32 + 5) comes back as 5.
        _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
      }
      val _tmpAddedAt: Instant?
      if (_columnIndexOfAddedAt == -1) {
        _tmpAddedAt = null
      } else {
        val _tmp_1: Long?
        if (_stmt.isNull(_columnIndexOfAddedAt)) {
          _tmp_1 = null
        } else {
          _tmp_1 = _stmt.getLong(_columnIndexOfAddedAt)
        }
        _tmpAddedAt = __converters.fromLongToInstant(_tmp_1)
      }
      val _tmpTagSource: SourceTypeEntity
      if (_columnIndexOfTagSource == -1) {
        error("Missing column 'tagSource' for a NON-NULL value, column not found in result.")
      } else {
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfTagSource)
        _tmpTagSource = __converters.fromStringToSourceEnum(_tmp_2)
      }
      val _tmpSourceId: Long
      // sourceId defaults to 0 like the other numeric keys, while tagIdAtSource below is required.
      if (_columnIndexOfSourceId == -1) {
        _tmpSourceId = 0L
      } else {
        _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
      }
      val _tmpTagIdAtSource: String
      if (_columnIndexOfTagIdAtSource == -1) {
        error("Missing column 'tagIdAtSource' for a NON-NULL value, column not found in result.")
      } else {
        _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
      }
      val _tmpPlaylistOrderRank: Int
      if (_columnIndexOfPlaylistOrderRank == -1) {
        // playlistOrderRank and position both default to 0, so rows from a query lacking them all
        // hold equal values in these fields.
        _tmpPlaylistOrderRank = 0
      } else {
        _tmpPlaylistOrderRank = _stmt.getLong(_columnIndexOfPlaylistOrderRank).toInt()
      }
      val _tmpMembershipStatus: CrossRefStatus
      if (_columnIndexOfMembershipStatus == -1) {
        error("Missing column 'membershipStatus' for a NON-NULL value, column not found in result.")
      } else {
        val _tmp_3: String
        _tmp_3 = _stmt.getText(_columnIndexOfMembershipStatus)
        // Membership text is mapped by the CrossRefStatus helper rather than the shared
        // converters, matching the fixed-order reader.
        _tmpMembershipStatus = __CrossRefStatus_stringToEnum(_tmp_3)
      }
      _item =
          PlaylistEntryRow(parentTrackId = _tmpParentTrackId, sourceTrackId = _tmpSourceTrackId,
          trackSourceType = _tmpTrackSourceType, trackSourceId = _tmpTrackSourceId, idAtSource =
          _tmpIdAtSource,
          playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, position = _tmpPosition,
          playlistOrderRank = _tmpPlaylistOrderRank, addedAt = _tmpAddedAt, tagSource =
          _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource,
          membershipStatus = _tmpMembershipStatus)
      _result.add(_item)
    }
    // Rows keep the order the SQL returns them in, since no sorting happens here, and a query with
    // no rows returns an empty list.
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Looks up at most one merge suggestion row for a pair of track ids and maps it to a
 * MergeSuggestionEntity, or returns null when the query yields no row. trackIdA binds to
 * placeholder 1 and trackIdB to placeholder 2. Column positions are resolved by name before
 * stepping, and the status text is turned into its enum through the converters held by the passed
 * DAO.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus

internal fun findSuggestion(
  connection: SQLiteConnection,
  _sql: String,
  trackIdA: Long,
  trackIdB: Long,
  dao: MergeSuggestionDao_Impl,
): MergeSuggestionEntity? {
  val _stmt: SQLiteStatement = connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, trackIdA)
    _argIndex = 2
    _stmt.bindLong(_argIndex, trackIdB)
    // Indices are found by column name, so the select order does not matter, but any absent column
    // throws here before a row is read, even for an empty result.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTrackIdA: Int = getColumnIndexOrThrow(_stmt, "track_id_a")
    val _columnIndexOfTrackIdB: Int = getColumnIndexOrThrow(_stmt, "track_id_b")
    val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _columnIndexOfMergeOrigin: Int = getColumnIndexOrThrow(_stmt, "merge_origin")
    val _result: MergeSuggestionEntity?
    if (_stmt.step()) {
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpTrackIdA: Long
      _tmpTrackIdA = _stmt.getLong(_columnIndexOfTrackIdA)
      val _tmpTrackIdB: Long
      _tmpTrackIdB = _stmt.getLong(_columnIndexOfTrackIdB)
      val _tmpScore: Double
      _tmpScore = _stmt.getDouble(_columnIndexOfScore)
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfStatus)
      val _tmpStatus: MergeSuggestionStatus
      // The stored status string becomes a MergeSuggestionStatus through the DAO's converter
      // instance.
      _tmpStatus = dao.__converters.fromStringToMergeSuggestionStatus(_tmp)
      val _tmpCreatedAt: Long
      _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpUpdatedAt: Long
      _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
      val _tmpMergeOrigin: String?
      if (_stmt.isNull(_columnIndexOfMergeOrigin)) {
        _tmpMergeOrigin = null
      } else {
        _tmpMergeOrigin = _stmt.getText(_columnIndexOfMergeOrigin)
      }
      _result =
          MergeSuggestionEntity(_tmpId,_tmpTrackIdA,_tmpTrackIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpMergeOrigin)
    } else {
      // step returned false, meaning no row matched the two ids.
      _result = null
    }
    return _result
  } finally {
    _stmt.close()
  }
}

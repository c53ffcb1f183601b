/*
 * Fetches one page of suggestions: limit is bound to parameter 1 and offset to parameter 2, then
 * each row is mapped into a MergeSuggestionEntity exactly as in the other suggestion reads. The
 * supplied SQL decides how the two values slice the rows. A query that yields no rows returns an
 * empty list, and the finally block closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.MergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus

internal suspend fun MergeSuggestionDao_Impl.queryPendingSuggestionsPage(
  _connection: SQLiteConnection,
  _sql: String,
  limit: Int,
  offset: Int,
): List<MergeSuggestionEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, limit.toLong())
    // Parameters are positional, so the SQL's first placeholder receives limit and its second
    // receives offset. For example, limit 20 and offset 40 bind 20 to slot 1 and then 40 to slot
    // 2.
    _argIndex = 2
    _stmt.bindLong(_argIndex, offset.toLong())
    // Each lookup throws if its column name is absent, so the result must expose all eight names
    // before any row is read.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfTrackIdA: Int = getColumnIndexOrThrow(_stmt, "track_id_a")
    val _columnIndexOfTrackIdB: Int = getColumnIndexOrThrow(_stmt, "track_id_b")
    val _columnIndexOfScore: Int = getColumnIndexOrThrow(_stmt, "score")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
    val _columnIndexOfMergeOrigin: Int = getColumnIndexOrThrow(_stmt, "merge_origin")
    val _result: MutableList<MergeSuggestionEntity> = mutableListOf()
    while (_stmt.step()) {
      val _item: MergeSuggestionEntity
      val _tmpId: Long = _stmt.getLong(_columnIndexOfId)
      val _tmpTrackIdA: Long = _stmt.getLong(_columnIndexOfTrackIdA)
      val _tmpTrackIdB: Long = _stmt.getLong(_columnIndexOfTrackIdB)
      val _tmpScore: Double = _stmt.getDouble(_columnIndexOfScore)
      val _tmp: String
      _tmp = _stmt.getText(_columnIndexOfStatus)
      val _tmpStatus: MergeSuggestionStatus
      _tmpStatus = __converters.fromStringToMergeSuggestionStatus(_tmp)
      val _tmpCreatedAt: Long = _stmt.getLong(_columnIndexOfCreatedAt)
      val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
      // merge_origin is the only nullable column here, and isNull is tested before getText so that
      // a NULL value maps to null.
      val _tmpMergeOrigin: String?
      if (_stmt.isNull(_columnIndexOfMergeOrigin)) {
        _tmpMergeOrigin = null
      } else {
        _tmpMergeOrigin = _stmt.getText(_columnIndexOfMergeOrigin)
      }
      _item =
          MergeSuggestionEntity(_tmpId,_tmpTrackIdA,_tmpTrackIdB,_tmpScore,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt,_tmpMergeOrigin)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Prepares the supplied SQL, binds now and then the track ids twice, and steps once without
 * reading any row. The statement is closed in finally even if a bind or the step throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun MergeSuggestionDao_Impl.markPendingSuggestionsMergedForTracks(
  _connection: SQLiteConnection,
  _sql: String,
  now: Long,
  trackIds: List<Long>,
) {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, now)
    _argIndex = 2
    for (_item: Long in trackIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // The track ids are bound a second time, after the first list
    _argIndex = 2 + trackIds.size
    for (_item_1: Long in trackIds) {
      _stmt.bindLong(_argIndex, _item_1)
      _argIndex++
    }
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

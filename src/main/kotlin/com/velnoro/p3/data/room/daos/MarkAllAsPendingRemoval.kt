/*
 * Executes a prepared statement once, binding the track id, converted tag source, source id and
 * tag id to parameters 1 to 4 in that order; no rows are read.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
internal suspend fun SourceTrackPlaylistPositionDao_Impl.markAllAsPendingRemoval(
  _connection: SQLiteConnection,
  _sql: String,
  sourceTrackId: Long,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
) {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex = 1
    _stmt.bindLong(_argIndex, sourceTrackId)
    _argIndex = 2
    _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
    _argIndex = 3
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 4
    _stmt.bindText(_argIndex, tagIdAtSource)
    _stmt.step()
  } finally {
    // Runs even if binding or stepping throws, so the statement is always released.
    _stmt.close()
  }
}

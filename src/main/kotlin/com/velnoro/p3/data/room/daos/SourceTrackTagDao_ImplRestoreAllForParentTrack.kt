/*
 * Runs one write statement scoped to a tag and a parent track, binding source type text, source
 * id, tag id and parent track id to placeholders 1 to 4 in that order.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun restoreAllForParentTrack(
  connection: SQLiteConnection,
  dao: SourceTrackTagDao_Impl,
  sql: String,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
  parentTrackId: Long,
) {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(tagSource))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, tagIdAtSource)
    _argIndex = 4
    _stmt.bindLong(_argIndex, parentTrackId)
    // The statement is closed in the finally block even when step throws.
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

/*
 * Executes a write statement for one source, binding the source type's converted string to
 * placeholder 1 and the source id to placeholder 2.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun promotePendingAdditionsForSource(
  connection: SQLiteConnection,
  dao: SourceTrackTagDao_Impl,
  sql: String,
  tagSource: SourceTypeEntity,
  sourceId: Long,
) {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(tagSource))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    // A single step runs the statement, and no result is read.
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

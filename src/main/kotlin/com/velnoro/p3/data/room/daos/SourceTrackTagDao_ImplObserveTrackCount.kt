/*
 * Runs a count query with tag source, source id and tag id bound to placeholders 1, 2 and 3, reads
 * column 0 of the first row as a Long and narrows it to Int.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun observeTrackCount(
  connection: SQLiteConnection,
  dao: SourceTrackTagDao_Impl,
  sql: String,
  tagSource: SourceTypeEntity,
  sourceId: Long,
  tagIdAtSource: String,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(tagSource))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, tagIdAtSource)
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp
    } else {
      // When the query returns no row, the count falls back to 0.
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Binds the source type, as text from Converters, to parameter 1 and sourceId to parameter 2, then
 * returns column 0 of the first result row as an Int.
 */
package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.Converters
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

public suspend fun countTracksBySourceAndInstanceQuery(
  connection: SQLiteConnection,
  `query`: String,
  __converter: Converters,
  sourceType: SourceTypeEntity, sourceId: Long,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, __converter.fromSourceEnumToString(sourceType))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    val _result: Int
    if (_stmt.step()) {
      _result = _stmt.getLong(0).toInt()
    } else {
      // An empty result counts as 0 rather than an error.
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}

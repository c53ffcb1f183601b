/*
 * Executes the caller's SQL once with sourceType, sourceId and idAtSource bound to parameters 1 to
 * 3 and closes the statement in finally.
 */
package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.Converters
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

public suspend fun deleteBySourceAndIdAtSourceQuery(
  connection: SQLiteConnection,
  `query`: String,
  __converter: Converters,
  sourceType: SourceTypeEntity,
  sourceId: Long,
  idAtSource: String,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    // Parameter 1 is the enum's text form from Converters.
    _stmt.bindText(_argIndex, __converter.fromSourceEnumToString(sourceType))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, idAtSource)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

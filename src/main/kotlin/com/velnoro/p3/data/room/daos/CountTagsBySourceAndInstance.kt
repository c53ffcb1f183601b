/*
 * Counts rows for a source type and source id: the enum goes through the DAO's converter as
 * parameter 1, the id as parameter 2, and the first column becomes the Int result.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

private suspend fun TagDao_Impl.countTagsBySourceAndInstance(_connection: SQLiteConnection, _sql: String, source: SourceTypeEntity, sourceId: Long):
    Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    val _result: Int
    if (_stmt.step()) {
      val _tmpTotal: Int
      // toInt keeps only the low 32 bits of the Long count.
      _tmpTotal = _stmt.getLong(0).toInt()
      _result = _tmpTotal
    } else {
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/*
 * Counts rows matching a source type and source id, binding the converted enum text first and the
 * id second, so the query's placeholders must appear in that order.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

private suspend fun TagDao_Impl.countUserVisibleTagsBySourceAndInstance(
  _connection: SQLiteConnection,
  _sql: String,
  source: SourceTypeEntity,
  sourceId: Long,
): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    val _result: Int
    if (_stmt.step()) {
      val _tmpTotal: Int
      // A count above Int.MAX_VALUE would wrap, since toInt drops the high bits.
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

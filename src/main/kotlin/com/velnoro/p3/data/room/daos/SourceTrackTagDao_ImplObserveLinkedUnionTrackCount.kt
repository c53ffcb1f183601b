/*
 * Binds a link group id to the only placeholder of a one-row count query and returns its first
 * column narrowed to Int, or 0 when the query yields no row.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal suspend fun observeLinkedUnionTrackCount(
  connection: SQLiteConnection,
  sql: String,
  linkGroupId: Long,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, linkGroupId)
    val _result: Int
    if (_stmt.step()) {
      val _tmp: Int
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp
    } else {
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}

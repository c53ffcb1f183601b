/*
 * Applies a mirror key and an optional mirror URL to rows selected by path. The values bind in the
 * fixed order key, URL, path, so the SQL's placeholders must appear in that order. It returns the
 * number of rows the single execution changed.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
internal suspend fun setMirrorForPath(
  _connection: SQLiteConnection,
  sql: String,
  mirrorKey: String,
  mirrorUrl: String?,
  path: String,
): Int {
  val _stmt: SQLiteStatement = _connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindText(_argIndex, mirrorKey)
    _argIndex = 2
    // Null needs its own bindNull call because bindText accepts only a non-null String. The URL
    // placeholder then holds SQL NULL.
    if (mirrorUrl == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, mirrorUrl)
    }
    _argIndex = 3
    _stmt.bindText(_argIndex, path)
    _stmt.step()
    return getTotalChangedRows(_connection)
  } finally {
    _stmt.close()
  }
}

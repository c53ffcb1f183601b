/*
 * Runs one parameterised statement using bpm, key and sourceTrackId and returns the changed-row
 * count Room's getTotalChangedRows reads from the connection afterwards. Values repeat across
 * placeholders, so the SQL's placeholder order must match the bindings below.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public suspend fun fillMissingAudioAnalysisQuery(
  connection: SQLiteConnection,
  `query`: String,
  bpm: Float?,
  key: String?,
  sourceTrackId: Long,
): Int {
  val _stmt: SQLiteStatement = connection.prepare(query)
  try {
    var _argIndex: Int = 1
    // bpm fills parameters 1, 2 and 7; a null binds SQL NULL, otherwise the Float widens to
    // Double, e.g. 128.0f becomes 128.0.
    if (bpm == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindDouble(_argIndex, bpm.toDouble())
    }
    _argIndex = 2
    if (bpm == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindDouble(_argIndex, bpm.toDouble())
    }
    _argIndex = 3
    // key fills parameters 3, 4, 5, 8 and 9, with null bound as SQL NULL.
    if (key == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, key)
    }
    _argIndex = 4
    if (key == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, key)
    }
    _argIndex = 5
    if (key == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, key)
    }
    _argIndex = 6
    // sourceTrackId sits at parameter 6.
    _stmt.bindLong(_argIndex, sourceTrackId)
    _argIndex = 7
    if (bpm == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindDouble(_argIndex, bpm.toDouble())
    }
    _argIndex = 8
    if (key == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, key)
    }
    _argIndex = 9
    if (key == null) {
      _stmt.bindNull(_argIndex)
    } else {
      _stmt.bindText(_argIndex, key)
    }
    _stmt.step()
    return getTotalChangedRows(connection).toInt()
  } finally {
    _stmt.close()
  }
}

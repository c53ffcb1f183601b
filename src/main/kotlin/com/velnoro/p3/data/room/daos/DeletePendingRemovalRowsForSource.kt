/*
 * Executes caller-supplied SQL once with the converted tagSource text and sourceId at placeholders
 * 1 and 2, then closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun deletePendingRemovalRowsForSource(
    connection: SQLiteConnection,
    sql: String,
    _this: SourceTrackTagDao_Impl,
    tagSource: SourceTypeEntity,
    sourceId: Long,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // Uses the same converter as the other functions here, keeping bound text consistent.
    val _tmp: String = _this.__converters.fromSourceEnumToString(tagSource)
    _stmt.bindText(_argIndex, _tmp)
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}

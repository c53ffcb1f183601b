/*
 * Executes caller-supplied SQL once, binding converted tagSource, sourceId, tagIdAtSource and
 * parentTrackId to placeholders 1 to 4, then closes the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun deleteAllForParentTrack(
    connection: SQLiteConnection,
    sql: String,
    _this: SourceTrackTagDao_Impl,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
    parentTrackId: Long,
): Unit {
  val _stmt: SQLiteStatement = connection.prepare(sql)
  try {
    var _argIndex: Int = 1
    // Unlike delete, the converted source text comes first here, so the order must follow this
    // SQL's placeholders.
    val _tmp: String = _this.__converters.fromSourceEnumToString(tagSource)
    _stmt.bindText(_argIndex, _tmp)
    _argIndex = 2
    _stmt.bindLong(_argIndex, sourceId)
    _argIndex = 3
    _stmt.bindText(_argIndex, tagIdAtSource)
    _argIndex = 4
    _stmt.bindLong(_argIndex, parentTrackId)
    _stmt.step()
  } finally {
    _stmt.close()
  }
}
